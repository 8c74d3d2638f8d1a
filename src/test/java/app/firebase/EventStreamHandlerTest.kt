/*
 * Tests EventStreamHandler, which wraps one source: an auth instance, a Firestore instance, a
 * functions client, an EventStream, an app-check manager or a plain buffer, mostly along with an
 * int kind. Each test calls onListen with a Sink, makes the source emit, calls onCancel, and
 * checks what reached the Sink and that the source's listeners are gone. Sink is both event
 * emitter and result callback. It records errors as "code: message" strings and releases one
 * semaphore permit per item, so asynchronous streams can be awaited.
 */
package app.firebase

import android.os.Looper
import appcheck.AppCheckManager
import appcore.AppInstance
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import credentials.AccountUser
import events.EventEmitter
import events.EventStream
import functions.FunctionServer
import functions.FunctionsClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import streaming.StreamSubscriber
import util.TaskQueue

/** Records what is sent, an error as "code: message"; [sent] counts them. */
class Sink : EventEmitter, ResultCallback {
    val events = ArrayList<Any?>()
    val sent = Semaphore(0)

    /**
     * plusAssign returns Unit, so success records the event and then releases one permit for it.
     */
    override fun success(event: Any?) = events.plusAssign(event).also { sent.release() }

    /**
     * details is dropped. The text goes through success, so errors count toward sent as well.
     */
    override fun error(code: String, message: String?, details: Any?) = success("$code: $message")
}

@RunWith(RobolectricTestRunner::class)
class EventStreamHandlerTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Blocks until a countdown enqueued behind the current work has run, used as a barrier on the
     * client's async queue.
     */
    private fun drain(queue: TaskQueue) = CountDownLatch(1).run { queue.enqueue { countDown() }; await() }

    @Test
    fun authStreamsNotifyChangesUntilCancelled() {
        // Kinds 0 and 1 are both auth streams and are expected to emit the same maps here.
        for (kind in 0..1) {
            // The direct Executor runs listener callbacks on the calling thread, so events are
            // recorded by the time updateCurrentUser returns.
            val auth = FirebaseAuth(AppInstance.initializeApp(ctx, "auth$kind"), Executor { it.run() })
            val handler = EventStreamHandler(auth, kind)
            val sink = Sink()
            handler.onListen(null, sink)
            auth.updateCurrentUser(AccountUser("u1"))
            auth.updateCurrentUser(null)
            handler.onCancel(null)
            // Sent after onCancel, so u2 must not reach the sink.
            auth.updateCurrentUser(AccountUser("u2"))
            // Each event maps appName and user: user is null when signed out, or a map holding the
            // uid when signed in.
            val signedOut = mapOf("appName" to "auth$kind", "user" to null)
            assertEquals(listOf(signedOut + ("user" to mapOf("uid" to "u1")), signedOut), sink.events)
            assertTrue(auth.b.isEmpty() && auth.c.isEmpty())
        }
    }

    @Test
    fun firestoreSyncNotices() {
        val firestore = FirebaseFirestore(AppInstance.initializeApp(ctx, "sync"), "(default)")
        val handler = EventStreamHandler(firestore, 2)
        val sink = Sink()
        handler.onListen(null, sink)
        val client = firestore.k_3.client!!
        val engine = client.syncEngine!!
        // Waits for the client's setup work on its async queue before reaching into the sync
        // engine.
        drain(client.asyncQueue)
        engine.emitNewSnapshots(emptyMap<Any, Any>(), null)
        // The notice is posted to the main looper rather than sent on the emitting thread, so
        // nothing shows until the looper is idled.
        assertTrue(sink.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // A sync notice carries no data, so the sink gets one null.
        assertEquals(listOf(null), sink.events)

        handler.onCancel(null)
        // Removal after onCancel also runs on the async queue, so the queue is drained before the
        // listener and syncListeners are checked.
        drain(client.asyncQueue)
        assertTrue(handler.listener == null && engine.syncListeners.isEmpty())
    }

    @Test
    fun functionsStreamCallsTheFunction() {
        val server = FunctionServer()
        val functions = FunctionsClient("demo")
        val handler = EventStreamHandler(functions, 3)
        val sink = Sink()
        // Names the function, points origin at the local server, sets a 9000 ms timeout and sends
        // the parameters as the request's data.
        handler.onListen(mapOf("functionName" to "count", "origin" to server.origin, "timeout" to 9000, "parameters" to listOf(1, "a"),
            "limitedUseAppCheckToken" to false), sink)
        // Three sends are expected: one message per list element and a final done.
        assertTrue(sink.sent.tryAcquire(3, 9, SECONDS))
        assertEquals(listOf("/demo/us-central1/count" to """{"data":[1,"a"]}"""), server.requests)
        assertEquals(listOf(mapOf("message" to 1), mapOf("message" to "a"), mapOf("done" to true)), sink.events)
        val call = (handler.listener as StreamSubscriber).subscription!!.publisher.call
        // The 9000 ms timeout appears on the HTTP call as 9_000_000_000 ns.
        assertEquals(9_000_000_000, call.timeout().timeoutNanos())
        handler.onCancel(null)
        assertTrue(call.isCanceled())

        // functionUri replaces functionName and origin; a map parameter becomes the data object.
        val byUri = EventStreamHandler(functions, 3)
        byUri.onListen(mapOf("functionUri" to "${server.origin}/demo/us-central1/other", "parameters" to mapOf("k" to "v"),
            "limitedUseAppCheckToken" to false), sink)
        assertTrue(sink.sent.tryAcquire(9, SECONDS))
        assertEquals("/demo/us-central1/other" to """{"data":{"k":"v"}}""", server.requests.last())
        assertEquals(mapOf("done" to true), sink.events.last())

        server.close()
        val closed = EventStreamHandler(functions, 3)
        closed.onListen(mapOf("functionUri" to "${server.origin}/fn", "limitedUseAppCheckToken" to true), sink)
        // One item is awaited before cancelling; the last one recorded is the canceled-stream
        // error.
        assertTrue(sink.sent.tryAcquire(9, SECONDS))
        closed.onCancel(null)
        assertEquals("firebase_functions: Stream was canceled", sink.events.last())

        val bad = EventStreamHandler(functions, 3)
        // Neither function field gives the must-be-set error. Leaving out limitedUseAppCheckToken
        // gives an error with a null message. Both are reported before onListen returns, and no
        // listener is kept.
        bad.onListen(mapOf("limitedUseAppCheckToken" to false), sink)
        bad.onListen(mapOf("functionName" to "f"), sink)
        assertEquals(listOf("firebase_functions: Either functionName or functionUri must be set", "firebase_functions: null"), sink.events.takeLast(2))
        assertNull(bad.listener)
    }

    @Test
    fun eventStreamAndBuffer() {
        val stream = EventStream()
        val handler = EventStreamHandler(stream)
        val sink = Sink()
        // Sent before anyone listens, so "early" is never delivered.
        handler.sendEvent("early", HashMap())
        // Listening through the stream reaches the handler because the handler is set as
        // stream.streamHandler.
        stream.streamHandler!!.onListen(null, sink)
        // The emitted map gets event set to the name, overriding the map's own "old" entry.
        handler.sendEvent("x", hashMapOf("a" to 1, "event" to "old"))
        handler.sendEvent("y", HashMap())
        handler.onCancel(null)
        // Sent after onCancel, so "late" is dropped.
        handler.sendEvent("late", HashMap())
        assertEquals(listOf(mapOf("a" to 1, "event" to "x"), mapOf("event" to "y")), sink.events)

        val buffered = EventStreamHandler(5)
        @Suppress("UNCHECKED_CAST")
        (buffered.target as ArrayList<Map<*, *>>).add(mapOf("event" to "queued"))
        buffered.onListen(null, sink)
        val second = Sink()
        buffered.onListen(null, second)
        assertEquals(mapOf("event" to "queued"), sink.events.last())
        assertTrue(second.events.isEmpty())
    }

    @Test
    fun appCheckTokens() {
        val appCheck = AppCheckManager()
        // A listener added beforehand, so the count of 2 after onListen includes it.
        appCheck.tokenListeners += Any()
        val handler = EventStreamHandler(appCheck, 6)
        val sink = Sink()
        handler.onListen(null, sink)
        assertEquals(2, appCheck.refreshManager.listenerCount)
        appCheck.updateToken(AppCheckManager.Token("t1", Long.MAX_VALUE))
        // A kind-7 handler listening after t1 receives the current token at once and keeps the
        // count at 2 once the first handler cancels. The cancelled handler misses t2.
        val late = Sink().also { EventStreamHandler(appCheck, 7).onListen(null, it) }
        handler.onCancel(null)
        assertEquals(2, appCheck.refreshManager.listenerCount)
        appCheck.updateToken(AppCheckManager.Token("t2", Long.MAX_VALUE))
        assertEquals(listOf(mapOf("token" to "t1")), sink.events)
        assertEquals(listOf(mapOf("token" to "t1"), mapOf("token" to "t2")), late.events)
    }
}
