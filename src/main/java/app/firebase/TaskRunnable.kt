/*
 * Runs one of many small jobs on whichever thread executes it: kind picks the job, and target and
 * argument supply its inputs, each cast to the type that branch expects. Many branches finish by
 * completing something held in argument, either a TaskCompletionSource with null or an exception,
 * or a ResultCallback with success or via a_2.X. Several Firestore branches block on Tasks.await,
 * so they must run off the main thread. Kind 28 and the default branch change sync engine state
 * for pending-write waiters and user changes, and the private helpers close cached Firestore
 * instances or unregister a task listener.
 */
package app.firebase

import activity.ActivityBase
import activity.BackDispatcher
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Process
import android.os.StrictMode
import appcheck.TokenResult
import appcore.AppInstance
import assertions.Invariants
import cache.GlobalCache
import channels.ChannelPlugin
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import components.DeferredProvider
import components.LazyValueSet
import concurrent.CompletableTask
import concurrent.LimitedExecutor
import concurrent.PriorityThreadFactory
import core.StoreClient
import credentials.AccountUser
import events.EventEmitter
import firestoreplugin.FirestoreAppRef
import firestoreplugin.FirestorePlugin
import future.FutureBase
import inject.Provider
import interop.ValueConsumer
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref
import lifecycle.ActivityLifecycleTracker
import listeners.TaskListenerRegistry
import local.LocalStoreTask
import local.PersistenceFiles
import logging.NativeLogger
import logging.StoreLogger
import methodcall.MethodResultSink
import model.KeySets
import mutation.QueuedBatch
import mutation.QueuedMutation
import pluginhost.PluginHost
import remote.ConnectivityTracker
import remote.WatchChannel
import remote.WriteChannel
import results.ResultValue
import serial.OrderedExecutor
import signals.Signal
import store.SnapshotForwarder
import store.SnapshotPayload
import store.StoreErrorCode
import store.StoreException
import sync.ClientTask
import sync.SyncCoordinator
import tasks.FutureCompleter
import util.TaskQueue

/**
 * target and argument are untyped, so a mismatch with the types the kind expects only shows up as
 * ClassCastException when run executes.
 */
class TaskRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {

    /**
     * Reorders its parameters for the primary constructor: (source, target, kind) becomes kind,
     * target and source, with the completion source stored as argument.
     */
    constructor(source: TaskCompletionSource<*>?, target: Any?, kind: Int) : this(
        kind,
        target,
        source
    )

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Anything thrown outside a branch's own try, such as a failed cast, the once-only check
        // in kind 1 or the null check in removeFromCache, propagates out of run to the executing
        // thread.
        when (kind){
            0 -> {
                val plugin = target as AuthPlugin
                val source = argument as TaskCompletionSource<Any?>
                try {
                    // Listeners are removed and the cached credentials cleared before the result
                    // is set, so a waiter resumes only after both are done.
                    plugin.removeEventListeners()
                    AuthPlugin.cachedCredentials.clear()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            1 -> {
                val provider: DeferredProvider = target as DeferredProvider
                val delegate: Provider = argument as Provider
                // provide() may succeed once; any delegate other than EMPTY means it already ran,
                // and the IllegalStateException escapes run.
                if (provider.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException(
                        "provide() can be called only once.",
                    )
                }
                // The pending handler is taken and the delegate installed under the provider's
                // lock, but the handler is called after the lock is released, so its code never
                // runs while holding it.
                val handler = synchronized(provider) {
                    val pending = provider.handler
                    provider.handler = null
                    provider.delegate = delegate
                    pending
                }
                handler.handle(delegate)
            }

            2 -> {
                val lazySet: LazyValueSet = target as LazyValueSet
                val provider: Provider = argument as Provider
                // While values is still null the provider is queued unresolved; once values
                // exists, provider.get() is called at once and its result added. The lock keeps
                // the null check and the add consistent with each other.
                synchronized(lazySet) {
                    if (lazySet.values == null) {
                        lazySet.pendingProviders.add(provider)
                    } else {
                        lazySet.values!!.add(provider.get())
                    }
                }
            }

            3 -> {
                val source = argument as TaskCompletionSource<Any?>
                try {
                    val appName = target as String
                    val app = AppInstance.getInstance(appName)
                    // IllegalStateException from delete is swallowed, so the source still gets a
                    // null result; a failure in getInstance lies outside that inner try and fails
                    // the source.
                    try {
                        app.delete()
                    } catch (ignored: IllegalStateException) {
                    }
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }

            4 -> {
                val factory = target as PriorityThreadFactory
                val runnable = argument as Runnable
                // Priority and StrictMode policy apply to the current thread and stay in effect
                // after the runnable returns.
                Process.setThreadPriority(factory.priority)
                val policy = factory.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                runnable.run()
            }

            5 -> {
                val callable  = target as Callable<*>
                val callback = argument as FutureCompleter
                try {
                    val result = callable.call()
                    val future = callback.future as CompletableTask
                    // A null result becomes NULL_VALUE so the stored state is never null, the
                    // value the CAS expects; the CAS succeeds only if the future holds no value
                    // yet, otherwise the result is dropped and complete is not called.
                    val state = result ?: FutureBase.NULL_VALUE
                    if (FutureBase.ATOMIC_HELPER.casValue(future, null, state)) {
                        FutureBase.complete(future)
                    }
                } catch (e: Exception) {
                    callback.setException(e)
                }
            }

            6 -> {
                val executor: LimitedExecutor = target as LimitedExecutor
                val runnable: Runnable = argument as Runnable
                // The permit is released in finally and before scheduleNext, so a throwing
                // runnable still frees its slot before the next task is scheduled.
                val semaphore = executor.permits as Semaphore
                try {
                    runnable.run()
                } finally {
                    semaphore.release()
                    executor.scheduleNext()
                }

            }

            7 -> {
                val plugin = target as ChannelPlugin
                val source = argument as TaskCompletionSource<Any?>
                try {
                    // Same shape as kind 0, but no credential cache is cleared.
                    plugin.removeEventListeners()
                    source.setResult(null)
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            8 -> {
                val service: JobService = target as JobInfoSchedulerService
                val jobParameters = argument as JobParameters
                // Passing false tells JobScheduler that this job does not need to be rescheduled.
                service.jobFinished(jobParameters, false)
            }

            9 -> {
                val appRef = target as FirestoreAppRef
                val callback = argument as ResultCallback
                try {
                    // Tasks.await blocks until the task finishes and throws if called on the main
                    // thread; a failed task surfaces as ExecutionException and, like every other
                    // error here, goes to a_2.X together with the callback.
                    Tasks.await(FirestorePlugin.getFirestore(appRef).a())
                    callback.success(null)
                } catch (e: Exception) {
                    android.support.v4.media.session.a_2.X(callback, e)
                }
            }
            10 -> {
                val appRef = target as FirestoreAppRef
                val callback = argument as ResultCallback
                try {
                    val clientProvider = FirestorePlugin.getFirestore(appRef).k_3
                    val task = synchronized(clientProvider) {
                        clientProvider.ensureClientConfigured()
                        val client = clientProvider.client as StoreClient
                        client.verifyNotTerminated()
                        (client.asyncQueue as TaskQueue).enqueue(ClientTask(client, 2))
                    }
                    // Enqueueing happens under the provider's lock; the wait happens outside it.
                    Tasks.await(task)
                    callback.success(null)
                } catch (e: Exception) {
                    android.support.v4.media.session.a_2.X(callback, e)
                }
            }
            11 -> {
                // A null flag makes !! throw, which goes to a_2.X with logLevel unchanged; true
                // sets logLevel 1 and false sets 2.
                val debugEnabled = target as Boolean?
                val callback = argument as ResultCallback
                try {
                    if (debugEnabled!!) {
                        StoreLogger.logLevel = 1
                    } else {
                        StoreLogger.logLevel = 2
                    }
                    callback.success(null)
                } catch (e: Exception) {
                    android.support.v4.media.session.a_2.X(callback, e)
                }
            }
            12 -> terminateAll()
            13 -> {
                val appRef = target as FirestoreAppRef
                val callback = argument as ResultCallback
                try {
                    val clientProvider = FirestorePlugin.getFirestore(appRef).k_3
                    // Same steps as kind 10, but the enqueued task is ClientTask with kind 1.
                    val task = synchronized(clientProvider) {
                        clientProvider.ensureClientConfigured()
                        val client = clientProvider.client as StoreClient
                        client.verifyNotTerminated()
                        (client.asyncQueue as TaskQueue).enqueue(ClientTask(client, 1))
                    }
                    Tasks.await(task)
                    callback.success(null)
                } catch (e: Exception) {
                    android.support.v4.media.session.a_2.X(callback, e)
                }
            }
            14 -> {
                val appRef = target as FirestoreAppRef
                val callback = argument as ResultCallback
                try {
                    Tasks.await(FirestorePlugin.getFirestore(appRef).l())
                    callback.success(null)
                } catch (e: Exception) {
                    android.support.v4.media.session.a_2.X(callback, e)
                }
            }
            15 -> deleteInstance()
            // Unwraps the value and hands it to the consumer on this thread; kind 17 does the same
            // with a Signal.
            16 -> (target as ValueConsumer).accept((argument as TokenResult).value)
            17 -> (target as ValueConsumer).accept((argument as Signal).value)
            18 -> ActivityBase.`_access$addObserverForBackInvoker`(
                target as androidx.fragment.app.B_2,
                argument as BackDispatcher
            )
            19 -> FlutterFirebaseMessagingBackgroundService.w.J(target as Intent, argument as CountDownLatch)
            // trySetResult leaves an already completed source unchanged instead of throwing.
            20 -> (argument as TaskCompletionSource<Any?>).trySetResult(target as ResultValue)
            21 -> {
                val taskCompletionSource = argument as TaskCompletionSource<Any?>
                val host = target as PluginHost
                // The source is completed before host.removeListeners runs, so waiters may resume
                // while listeners are still being removed.
                GlobalCache.reset()
                taskCompletionSource.setResult(null)
                host.removeListeners()
            }
            22 -> {
                val executor = target as OrderedExecutor
                val runnable = argument as Runnable
                try {
                    runnable.run()
                } finally {
                    // scheduleNext runs even if the runnable throws, keeping the queue moving.
                    executor.scheduleNext()
                }
            }
            23 -> ((target as MethodResultSink).delegate as MethodResultSink).success(argument)
            24 -> {
                val firestore = target as FirebaseFirestore
                val taskSource = argument as TaskCompletionSource<Any?>
                try {
                    // Only StoreException is caught; any other exception leaves taskSource
                    // incomplete and escapes run.
                    PersistenceFiles.clearPersistence(firestore.b, firestore.c, firestore.d)
                    taskSource.setResult(null)
                } catch (e: StoreException) {
                    taskSource.setException(e)
                }
            }

            // The payload, which may be null, goes straight to the event sink of the forwarder's
            // handler.
            25 -> ((target as SnapshotForwarder).handler.eventSink as EventEmitter).success(argument as SnapshotPayload?)
            26 -> removeFromCache()
            27 -> {
                val shouldEventSyncHappen = target as Ref.BooleanRef
                val executor: ExecutorService = argument as ScheduledExecutorService
                NativeLogger.log(null, "EventIng", "stopping event sync")
                // The flag is a shared Ref, so the caller's copy is the one changed; shutdown lets
                // already submitted tasks finish but accepts no new ones.
                shouldEventSyncHappen.element = false
                executor.shutdown()
                return
            }
            28 -> {
                val client = target as StoreClient
                val source = argument as TaskCompletionSource<Any?>
                val syncEngine = client.syncEngine as SyncCoordinator
                val awaitingWrites = syncEngine.pendingWriteCallbacks

                // Only a warning: the source is still registered below and waits until the network
                // is enabled.
                if (!syncEngine.networkStore.networkEnabled) {
                    StoreLogger.log(1, "z", "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled.")
                }
                val batchId = syncEngine.localStore.mutationQueue.getHighestUnacknowledgedBatchId()
                // -1 means no unacknowledged batch, so there is nothing to wait for.
                if (batchId == -1) {
                    // Trigger the callback right away if there are no pending writes at the moment.
                    source.setResult(null)
                    return
                }

                // Otherwise the source waits under the highest unacknowledged batch id; with batch
                // 7 pending it joins the list at key 7, created on first use, so several waiters
                // can share one batch.
                if (!awaitingWrites.containsKey(batchId))
                    awaitingWrites.put(batchId, ArrayList<Any?>())

                (awaitingWrites[batchId] as MutableList<Any?>).add(source)
                return
            }
            else -> {
                val client = target as StoreClient
                val user = argument as AccountUser

                // Fails before any state is touched if the sync engine has not been set.
                Invariants.check(
                    "SyncEngine not yet initialized",
                    client.syncEngine != null,
                )
                StoreLogger.log(
                    1,
                    "FirestoreClient", "Credential changed. Current user: %s", user.uid
                )

                val syncEngine = client.syncEngine as SyncCoordinator
                // Compared before currentUser is overwritten; an unchanged user skips the cleanup
                // but still reaches the network restart below.
                val usersChanged = syncEngine.currentUser != user

                syncEngine.currentUser = user

                if (usersChanged) {
                    // Fails tasks waiting for pending writes requested by previous user.
                    val awaitingWrites = syncEngine.pendingWriteCallbacks
                    // Every waiting source is failed with CANCELLED and the map is then cleared,
                    // so none of them can be completed twice.
                    for (callbacks in awaitingWrites.values) {
                        for (callback in callbacks as List<*>) {
                            (callback as TaskCompletionSource<Any?>).setException(
                                StoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    StoreErrorCode.CANCELLED
                                ))
                        }
                    }
                    // Clear pending writes.
                    awaitingWrites.clear()

                    // Notify local store and emit any resulting events from swapping out
                    // the mutation queue.
                    val localStore = syncEngine.localStore
                    val persistence = localStore.persistence
                    // Read before handleUserChange swaps the queue, so keys from both users'
                    // batches are collected; old batches touching keys a and b and new ones
                    // touching b and c give a, b and c.
                    val oldBatches = localStore.mutationQueue.getAllMutationBatches()

                    localStore.handleUserChange(user)
                    // Two separate transactions run in this order, with LocalStoreTask kinds 0 and
                    // then 1.
                    persistence.runTransaction("Start IndexManager", LocalStoreTask(localStore, 0))
                    persistence.runTransaction("Start MutationQueue", LocalStoreTask(localStore, 1))

                    // Union the old/new changed keys.
                    val newBatches = localStore.mutationQueue.getAllMutationBatches()
                    var changedKeys = KeySets.EMPTY_SET
                    for (batches in listOf(oldBatches, newBatches)) {
                        for (batch in batches) {
                            for (mutation in (batch as QueuedBatch).mutations) {
                                changedKeys = changedKeys.insert((mutation as QueuedMutation).key)
                            }
                        }
                    }

                    // Documents for every changed key are read and emitted as new snapshots, with
                    // null as the second argument.
                    val remoteEvent = localStore.localDocuments.getDocuments(changedKeys)
                    syncEngine.emitNewSnapshots(remoteEvent, null)
                }

                // Tear down and re-create the network streams for the new credential.
                val networkStore = syncEngine.networkStore
                // Runs only if the network was enabled: the flag is cleared, the network disabled,
                // the tracker set to state 1 and backoff inhibited on both channels before
                // enableNetwork starts it again.
                if (networkStore.networkEnabled) {
                    StoreLogger.log(1, "RemoteStore", "Restarting streams for new credential.")
                    networkStore.networkEnabled = false
                    networkStore.disableNetworkInternal()
                    (networkStore.onlineStateTracker as ConnectivityTracker).updateState(1)
                    (networkStore.writeStream as WriteChannel).inhibitBackoff()
                    (networkStore.watchStream as WatchChannel).inhibitBackoff()
                    networkStore.enableNetwork()
                }
                return
            }
        }

    }

    /**
     * Holds the cache lock for the whole loop, including each blocking await, and the inner
     * synchronized re-enters that same lock. The loop walks a copy of the keys so entries can be
     * removed. If any await fails, the loop stops, later instances stay cached and the source gets
     * the exception. Listeners are removed and the result set only after every instance has
     * closed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun terminateAll(){
        val plugin = target as FirestorePlugin
        val source = argument as TaskCompletionSource<Any?>
        try {
            val instances = FirestorePlugin.instanceCache
            synchronized(instances) {
                // Iterate over a copy, entries are removed while looping.
                for (key in ArrayList(instances.keys)) {
                    val firestore = key as FirebaseFirestore
                    Tasks.await(firestore.j())
                    //close all instances
                    synchronized(instances) {
                        if (instances[firestore] != null) {
                            instances.remove(firestore)
                        }
                    }
                }
            }
            plugin.removeEventListeners()
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    /**
     * Awaits firestore.j() before dropping the instance from the cache, so a failed await leaves
     * it cached and the error goes to a_2.X.
     */
    private fun deleteInstance(){
        val appRef = target as FirestoreAppRef
        val callback = argument as ResultCallback
        try {
            val firestore = FirestorePlugin.getFirestore(appRef)
            Tasks.await(firestore.j())
            val instances = FirestorePlugin.instanceCache
            synchronized(instances) {
                if (instances[firestore] != null) {
                    instances.remove(firestore)
                }
            }
            callback.success(null)
        } catch (e: Exception) {
            android.support.v4.media.session.a_2.X(callback, e)
        }
    }
    /**
     * checkNotNull throws NullPointerException for a null listener outside any try, so it escapes
     * run. All three removals happen under one lock reached through registry.task, so other code
     * holding that lock sees the listener gone from handlerMap, listenerQueue and
     * ActivityLifecycleTracker together.
     */
    @Suppress("UNCHECKED_CAST")
    private fun removeFromCache(){
        val registry = target as TaskListenerRegistry
        val listener = argument
        com.google.android.gms.common.internal.Preconditions.checkNotNull(listener)
        synchronized((registry.task as com.google.firebase.storage.v_2).a) {
            (registry.handlerMap as HashMap<Any?, Any?>)
                .remove(listener)
            (registry.listenerQueue as ConcurrentLinkedQueue<Any?>)
                .remove(listener)
            ActivityLifecycleTracker.instance.removeCookie(listener)
        }
    }
}
