/*
 * Tests TaskRunnable, a Runnable built from an int kind, a target and an argument, or from a
 * TaskCompletionSource, a target and a kind. Each kind runs one action: plugin teardown, future
 * completion, provider setup, executor wrappers, Firestore client calls, messaging services or
 * listener forwarding. Most cases run inline through run or done. Actions that block on a task go
 * through onWorker, which runs them on a new thread and joins for up to 9 s. Results arrive by
 * completing a TaskCompletionSource, whose task the test reads, or through a Sink used as the
 * method result, where null means success.
 */
package app.firebase

import activity.BackDispatcher
import android.app.job.JobParameters
import android.content.Intent
import android.os.Process
import android.os.StrictMode
import androidx.fragment.app.B_2
import appcheck.TokenResult
import appcore.AppInstance
import cache.GlobalCache
import channels.ChannelPlugin
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.v_2
import components.*
import concurrent.*
import core.StoreClient
import credentials.AccountUser
import firestoreplugin.*
import functions.FunctionsClient
import inject.Provider
import interop.ValueConsumer
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.File
import java.util.concurrent.*
import kotlin.jvm.internal.Ref
import lifecycle.ActivityLifecycleTracker
import listeners.TaskListenerRegistry
import logging.StoreLogger
import methodcall.MethodResultSink
import mutation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pluginhost.PluginHost
import results.ResultValue
import serial.OrderedExecutor
import signals.Signal
import store.*
import sync.SyncCoordinator
import tasks.FutureCompleter
import util.TaskQueue

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * FirestorePlugin's shared instance cache, cleared by the tests that rely on it being empty.
     */
    private val instances = FirestorePlugin.instanceCache

    private fun source() = TaskCompletionSource<Any?>()

    /** Tasks.await must not block the main thread. */
    private fun onWorker(kind: Int, target: Any?, argument: Any?) = Thread(TaskRunnable(kind, target, argument)).run { start(); join(9000) }

    /** A plugin call's answer: null on success, else "code: message". */
    private fun call(kind: Int, target: Any?) = Sink().also { onWorker(kind, target, it) }.events.single()

    /**
     * Runs inline on the test thread, so an exception from the action reaches the caller, which
     * the assertThrows checks rely on.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = TaskRunnable(kind, target, argument).run()

    /**
     * Passes a fresh completion source as the argument and returns its task, for kinds that report
     * through a task.
     */
    private fun done(kind: Int, target: Any?) = source().also { run(kind, target, it) }.task

    @Test
    fun teardownsAndFuturesComplete() {
        val auth = FirebaseAuth(AppInstance.initializeApp(ctx, "teardown"), Executor { it.run() })
        val plugin = AuthPlugin().apply { streamHandlers["a"] = EventStreamHandler(auth, 0).apply { onListen(null, Sink()) } }
        // Seeds the shared credentials cache so the teardown's clearing can be seen.
        AuthPlugin.cachedCredentials[1] = "c"
        val s0 = source()
        // Kind 0 cancels each stream handler, removing its auth listener, then clears the handler
        // map and the shared credentials before completing s0.
        TaskRunnable(s0, plugin, 0).run()
        assertTrue(s0.task.isSuccessful && auth.c.isEmpty() && plugin.streamHandlers.isEmpty() && AuthPlugin.cachedCredentials.isEmpty())

        val channels = ChannelPlugin()
        val events = EventStreamHandler(4).apply { onListen(null, Sink()) }
        channels.streamHandlers["events"] = events
        // Kind 7 cancels the channel plugin's handler, leaving its listener null.
        assertTrue(done(7, channels).isSuccessful && events.listener == null)
        GlobalCache.entries["k"] = 1
        val host = PluginHost().apply { streamHandlers["e"] = EventStreamHandler(5) }
        // Kind 21 empties GlobalCache and the host's handlers before succeeding.
        assertTrue(done(21, host).isSuccessful && GlobalCache.entries.isEmpty() && host.streamHandlers.isEmpty())
        // Kind 3 with an app name deletes that app, so a later getInstance for it throws.
        assertTrue(done(3, "teardown").isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppInstance.getInstance("teardown") }
        val value = ResultValue(1)
        // Kind 20 completes the task with the target itself as the result.
        assertSame(value, done(20, value).result)

        // Kind 5 runs the Callable and passes its value or exception to FutureCompleter, which
        // completes the CompletableTask. A throw comes out of get as ExecutionException.
        fun future(c: Callable<Any?>) = CompletableTask().also { run(5, c, FutureCompleter(it)) }
        assertEquals(listOf(null, 7), listOf(future({ null }).get(), future({ 7 }).get()))
        assertThrows(ExecutionException::class.java) { future({ throw IllegalStateException() }).get() }
    }

    @Test
    fun providerSetOnceAndLazySetFilled() {
        val provider = DeferredProvider()
        var handed: Provider? = null
        // The handler receives the delegate once provide succeeds.
        provider.handler = DeferredProvider.Handler { handed = it }
        val delegate = Provider { "v" }
        run(1, provider, delegate)
        // A second provide throws this exact message and keeps the first delegate.
        val again = assertThrows(IllegalStateException::class.java) { run(1, provider, Provider { "w" }) }
        assertEquals("provide() can be called only once.", again.message)
        assertEquals(listOf(delegate, delegate), listOf(handed, provider.delegate))

        val set = LazyValueSet()
        // Kind 2 with values still null queues the provider in pendingProviders. Once values
        // exists, the same call adds the provider's value "v" directly.
        run(2, set, delegate)
        assertEquals(listOf(delegate), set.pendingProviders)
        set.values = HashSet()
        run(2, set, delegate)
        assertEquals(setOf("v"), set.values)
    }

    @Test
    fun executorSlotsAlwaysReleaseAndScheduleNext() {
        val posted = ArrayDeque<Runnable>()
        val ran = ArrayList<Any>()
        // One permit lets only one task at a time be handed to the posting executor.
        val limited = LimitedExecutor(Semaphore(1), Executor { posted += it })
        // Both executors are checked the same way. Of two submitted tasks only the first is
        // posted. Running it throws, yet it still posts the second, so a failing task never stalls
        // the queue.
        for (executor in listOf(limited, OrderedExecutor(Executor { posted += it }))) {
            executor.execute { throw IllegalStateException() }
            executor.execute { ran += executor }
            assertEquals(1, posted.size)
            assertThrows(IllegalStateException::class.java) { posted.removeFirst().run() }
            posted.removeFirst().run()
            assertTrue(posted.isEmpty())
        }
        // Each pass ran the second task once, and the limiter's single permit is back after the
        // last task.
        assertEquals(2 to 1, ran.size to limited.permits.availablePermits())

        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen = ""
        // Kind 4 makes a thread from the factory. The runnable records that thread's priority and
        // StrictMode policy, which must match the factory's 10 and policy.
        onWorker(4, PriorityThreadFactory(10, policy), Runnable { seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" })
        assertEquals("10 $policy", seen)

        val flag = Ref.BooleanRef().apply { element = true }
        val sync = Executors.newSingleThreadScheduledExecutor()
        // Kind 27 sets the flag to false and shuts the scheduled executor down.
        run(27, flag, sync)
        assertTrue(!flag.element && sync.isShutdown)
    }

    @Test
    fun firestoreCallsRunOnTheClient() {
        instances.clear()
        AppInstance.initializeApp(ctx, "fs")
        val ref = FirestoreAppRef("fs")
        // Kind 10 on a fresh cache succeeds, and the instance fetched next starts with network and
        // watch stream off.
        assertNull(call(10, ref))
        val firestore = FirestorePlugin.getFirestore(ref)
        val network = firestore.k_3.client!!.syncEngine!!.networkStore
        assertFalse(network.networkEnabled || network.watchStream.open)
        // Kinds 13 and 14 on the app and kind 11 with true all succeed. Afterwards network and
        // watch stream are on and StoreLogger.logLevel is 1.
        assertEquals(listOf(null, null, null), listOf(call(13, ref), call(14, ref), call(11, true)))
        assertTrue(network.networkEnabled && network.watchStream.open && StoreLogger.logLevel == 1)
        // Kind 11 with false moves the log level to 2.
        call(11, false)
        assertEquals(2, StoreLogger.logLevel)
        // Kind 15 terminates the client and drops the instance from the cache.
        assertNull(call(15, ref))
        assertTrue(firestore.k_3.client!!.terminated && firestore !in instances)

        val live = FirestorePlugin.getFirestore(ref)
        val plugin = FirestorePlugin().apply { streamHandlers["e"] = EventStreamHandler(live, 2).apply { onListen(null, Sink()) } }
        val s12 = source()
        // Kind 12 blocks on tasks, so it runs on a worker. It cancels the plugin's stream
        // handlers, terminates cached clients and empties both maps.
        onWorker(12, plugin, s12)
        assertTrue(s12.task.isSuccessful && live.k_3.client?.terminated != false && instances.isEmpty() && plugin.streamHandlers.isEmpty())
    }

    @Test
    fun pendingWritesWaitAndFailOnUserChange() {
        val client = StoreClient(TaskQueue())
        val engine = client.syncEngine!!
        val local = engine.localStore
        // With no queued batches, kind 28 completes at once.
        assertTrue(done(28, client).isSuccessful)
        // A pending batch 4 in the current queue makes later kind-28 calls wait, keyed by batch id
        // 4.
        local.mutationQueue.batches += QueuedBatch(4, listOf(QueuedMutation("a")))
        val alice = AccountUser("alice")
        local.queues[alice] = SyncCoordinator.MutationQueue().apply { batches += QueuedBatch(1, listOf(QueuedMutation("b"))) }
        local.localDocuments.docs += mapOf("a" to 1, "b" to 2, "c" to 3)
        val waiting = listOf(done(28, client), done(28, client))
        assertEquals(2, engine.pendingWriteCallbacks[4]!!.size)
        assertFalse(waiting[0].isComplete)

        // Kind 29 switches to alice. Both waits fail with CANCELLED, the callbacks are dropped,
        // and the view keeps a and b out of the three local documents.
        run(29, client, alice)
        assertEquals(List(2) { StoreErrorCode.CANCELLED }, waiting.map { (it.exception as StoreException).code })
        assertTrue(engine.pendingWriteCallbacks.isEmpty())
        assertEquals(mapOf("a" to 1, "b" to 2), engine.viewDocuments)
        assertEquals(listOf(0, 1), local.started)
        val network = engine.networkStore
        // Because the network is enabled, the streams restart with backoff inhibited and online
        // state 1.
        assertTrue(network.writeStream.open && network.writeStream.backoffInhibited && network.watchStream.backoffInhibited)
        assertEquals(1, network.onlineStateTracker.state)

        network.networkEnabled = false
        // Switching again to the same user leaves started at two entries and the network off.
        run(29, client, alice)
        assertTrue(local.started.size == 2 && !network.networkEnabled)
        // Alice's queue is now current, so a new wait is keyed by her batch 1.
        done(28, client)
        assertEquals(1, engine.pendingWriteCallbacks[1]!!.size)
    }

    @Test
    fun clearPersistenceDeletesFiles() {
        AppInstance.initializeApp(ctx, "files")
        // The database file named for app "files" and database "(default)", plus its -wal file.
        // Kind 9 deletes both.
        val db = ctx.getDatabasePath("firestore.files.(default)").apply { parentFile!!.mkdirs(); writeText("x") }
        val wal = File("$db-wal").apply { writeText("x") }
        assertNull(call(9, FirestoreAppRef("files")))
        assertFalse(db.exists() || wal.exists())
    }

    @Test
    fun messagingJobServiceAndForwarders() {
        val intent = Intent()
        val latch = CountDownLatch(1)
        // Kind 19 delivers the intent to the background service and counts the latch down.
        run(19, intent, latch)
        assertTrue(latch.count == 0L && intent in FlutterFirebaseMessagingBackgroundService.w.delivered)
        val service = JobInfoSchedulerService()
        // Kind 8 marks the given job finished on the scheduler service.
        run(8, service, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(shadowOf(service).isJobFinished)

        val got = ArrayList<Any?>()
        // Kinds 16, 17, 23 and 25 each forward one value: 16 the TokenResult's token, 17 the
        // Signal's number, 23 the reply into the wrapped sink, 25 the payload to the handler's
        // event sink.
        run(16, ValueConsumer { got += it }, TokenResult("t"))
        run(17, ValueConsumer { got += it }, Signal(2))
        val engine = MethodResultSink()
        run(23, MethodResultSink(engine), "r")
        val sink = Sink()
        val payload = SnapshotPayload()
        run(25, SnapshotForwarder(SnapshotForwarder.Handler().apply { eventSink = sink }), payload)
        assertEquals(listOf("t", 2, "r", payload), got + engine.reply + sink.events)

        // Kind 18 registers one back-invoker observer on the B_2 instance.
        assertEquals(1, B_2().also { run(18, it, BackDispatcher()) }.backInvokerObservers.size)
        val registry = TaskListenerRegistry(v_2())
        val listener = Any()
        val cookies = ActivityLifecycleTracker.instance.cookies
        registry.handlerMap[listener] = "handler"
        registry.listenerQueue += listener
        cookies += listener
        // Kind 26 removes the listener from the registry's handler map and queue and from the
        // tracker's cookies.
        run(26, registry, listener)
        assertTrue(registry.handlerMap.isEmpty() && registry.listenerQueue.isEmpty() && cookies.isEmpty())
    }

    @Test
    fun failuresGoToTheTaskOrCallback() {
        // Never given onListen, so cancelling it throws NullPointerException.
        val unlistened = EventStreamHandler(FunctionsClient("demo"), 3)
        val plugin = AuthPlugin().apply { streamHandlers["f"] = unlistened }
        val s0 = source()
        // During kind 0 that exception becomes s0's failure instead of escaping run.
        TaskRunnable(s0, plugin, 0).run()
        assertTrue(s0.task.exception is NullPointerException)
        val host = PluginHost().apply { streamHandlers["f"] = unlistened }
        val s21 = source()
        // Kind 21 lets the same exception escape run even though s21 was already completed
        // successfully.
        assertThrows(NullPointerException::class.java) { run(21, host, s21) }
        assertTrue(s21.task.isSuccessful)
        // An unknown app name fails kind 3's task with IllegalStateException. Kind 11 with a null
        // target reports a null message through the callback.
        assertTrue(done(3, "missing").exception is IllegalStateException)
        assertEquals("firebase_firestore: null", call(11, null))

        instances.clear()
        AppInstance.initializeApp(ctx, "ended")
        val ref = FirestoreAppRef("ended")
        val firestore = FirestorePlugin.getFirestore(ref)
        firestore.j()
        // After firestore.j(), kind 15 reports a firebase_firestore error through the callback.
        assertTrue((call(15, ref) as String).startsWith("firebase_firestore: "))
        val fsPlugin = FirestorePlugin().apply { streamHandlers["e"] = EventStreamHandler(4) }
        val s12 = source()
        onWorker(12, fsPlugin, s12)
        // Kind 12 fails with RejectedExecutionException here, leaving the cached instance and the
        // stream handler in place.
        assertTrue(s12.task.exception is RejectedExecutionException)
        assertEquals(setOf(firestore), instances.keys)
        assertEquals(1, fsPlugin.streamHandlers.size)
        instances.clear()

        // A non-empty directory at the database path makes kind 24 fail with StoreException.
        ctx.getDatabasePath("firestore.ended.(default)").apply { mkdirs(); File(this, "x").createNewFile() }
        assertTrue(done(24, firestore).exception is StoreException)
        // Kind 26 with a null listener throws NullPointerException out of run.
        assertThrows(NullPointerException::class.java) { run(26, TaskListenerRegistry(v_2()), null) }
    }
}
