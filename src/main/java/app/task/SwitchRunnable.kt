/*
 * A Runnable that holds one target object and an integer kind, and on run() performs the small
 * action chosen by that kind on the target, cast to the type that action expects. The actions
 * range from UI steps such as showing the keyboard, toasts, icons and side sheet settling, to
 * emoji font loading, lifecycle dispatch, activity recreation, connectivity reports, and
 * local-store work such as index backfill, garbage collection, overlay migration and stream state
 * changes. Several kinds post or schedule new SwitchRunnable, ArgRunnable, IndexedRunnable or
 * PairRunnable instances, so one run often sets up the next step. Kinds 21 and 22 schedule a fresh
 * runnable of the same kind, which forms a repeating cycle. Any kind not matched treats the target
 * as a Throwable and rethrows it wrapped.
 */
package app.task

import actions.PendingAction
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.I_2
import androidx.lifecycle.Lifecycle
import async.AsyncQueue
import async.TimerId
import auth.User
import backfill.BackfillScheduler
import callbacks.ArgRunnable
import callbacks.CompletionListener
import channels.CallTracker
import channels.Refreshable
import channels.WrapperHolder
import com.google.android.gms.tasks.Task
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import components.Holder
import components.Key
import connectivity.ConnectivityBroadcaster
import dispatch.PendingQueue
import emoji.FontLoader
import endicons.ClearTextDelegate
import endicons.DropdownDelegate
import functions.TaskFunction
import helpers.IndexedRunnable
import holders.ValueHolder
import local.DocumentStore
import local.EntryReader
import local.GarbageCollector
import local.IndexBackfiller
import local.LocalStore
import logging.Logger
import markers.EntryMarker
import metadata.CoroutineUtils
import migrations.Migrator
import mutation.MutationBatch
import network.ConnectivityMapper
import overlays.OverlayBuilder
import plugin.CallResult
import plugin.ValueSink
import posting.PairRunnable
import recreate.ActivityRecreator
import recreate.RecreationCallbacks
import remote.AbstractStream
import remote.OnlineStateTracker
import remote.RemoteService
import remote.StreamRunnable
import remote.StreamState
import requests.TaskRunner
import sheets.SettleTracker
import shared.MultiHolder
import shared.StreamCallback
import state.ConfigHolder
import state.ResultFlags
import threading.WorkerExecutor
import toasts.ToastHolder
import typeface.TypefaceFactory
import ui.PendingRunner
import ui.Refresher
import util.FileMapping
import util.Support

/** Runs one of several small tasks on [target], chosen by [kind]. */
class SwitchRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    /**
     * The Map-entry form always selects kind 0; the marker argument is neither stored nor read.
     */
    constructor(entry: Map.Entry<*, *>, unused: EntryMarker?) : this(entry, 0)

    override fun run() {
        // Each branch casts target to the type it needs, so a target that does not match its kind
        // fails with ClassCastException.
        when (kind) {
            0 -> {
                val syncTask = (target as Map.Entry<*, *>).key as Key
                val task = syncTask.handler
                // The delegate's m() is invoked only when the handler reports it is enabled;
                // otherwise this kind does nothing.
                if (task.isEnabled()) {
                    (task.delegate as FirebaseMessaging).m()
                }
            }

            1 -> {
                val holder = target as Holder
                val executor = holder.executor as WorkerExecutor
                // The work is deferred: an ArgRunnable of kind 5 wrapping the holder is posted to
                // the holder's own executor instead of running on the current thread.
                executor.post(ArgRunnable(holder, 5))
            }

            2 -> (target as ValueSink).send(null)
            3 -> {
                val view = target as View
                // The flag value 1 passed to showSoftInput is InputMethodManager.SHOW_IMPLICIT;
                // the !! assumes the service is available from the view's context.
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!.showSoftInput(view, 1)
            }

            // The pending runnable is cleared only after it runs, so if it throws it stays set.
            4 -> { val runner = target as PendingRunner; runner.pending?.let { it.run(); runner.pending = null } }
            5 -> Refresher.update(target as Refresher)
            6 -> {
                val loader = target as FontLoader
                // When no callback is registered this returns before fetching anything, and
                // cleanUp() is not called on that path.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                // Everything inside this try ends up in the catch, including the explicit "Unable
                // to open file." and non-OK-status exceptions and anything thrown by onLoaded. The
                // caught value becomes the failure reported below.
                val failure: Throwable = try {
                    val info = loader.fetchFont()
                    val code = info.resultCode
                    if (code == 2) {
                        // this status only takes the lock once
                        synchronized(loader.lock) {}
                    }
                    // Only status 0 builds a typeface. Any other status, including 2 after its
                    // pass through the lock, reaches the else branch and is reported as a failure
                    // that carries the status in its message.
                    if (code == 0) {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        // The trace sections are nested and each endSection sits in a finally, so
                        // begin and end stay paired even when font creation or metadata parsing
                        // throws.
                        val combinedHolder = try {
                            Trace.beginSection(android.support.v4.media.session.a_2.a0("TypefaceCompat.createFromFontInfo"))
                            val customTypeface = try {
                                TypefaceFactory.impl.createFromFontInfo(loader.context, arrayOf(info), 0)
                            } finally {
                                Trace.endSection()
                            }
                            val buffer = FileMapping.mapFile(loader.context, info.uri)
                            // Both the mapped buffer and the typeface must be non-null; a null
                            // from either becomes a RuntimeException that is reported through
                            // onFailed.
                            if (buffer == null || customTypeface == null) {
                                throw RuntimeException("Unable to open file.")
                            }
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            try {
                                Holder(customTypeface, CoroutineUtils.parseMetadata(buffer))
                            } finally {
                                Trace.endSection()
                            }
                        } finally {
                            Trace.endSection()
                        }
                        // The callback is read again under the lock and may now be null, in which
                        // case the loaded holder is dropped; cleanUp() runs either way.
                        synchronized(loader.lock) { val listener = loader.callback; listener?.onLoaded(combinedHolder) }
                        loader.cleanUp()
                        // Returning here keeps the success path from also reaching the onFailed
                        // notification below.
                        return
                    } else {
                        throw RuntimeException("fetchFonts result is not OK. ($code)")
                    }
                } catch (t: Throwable) {
                    t
                }
                // As on the success path, the listener is read under the lock, and cleanUp()
                // follows whether or not a listener was present.
                synchronized(loader.lock) { val listener = loader.callback; if (listener != null) { listener.onFailed(failure) } }
                loader.cleanUp()
            }

            7 -> {
                val sheet = target as SettleTracker
                sheet.settlePosted = false
                val behavior = sheet.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // When the drag helper reports that it is still settling, settling continues to
                // targetState; otherwise r is called only while h equals 2.
                if (dragHelper != null && dragHelper.settle()) {
                    sheet.continueSettlingTo(sheet.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(sheet.targetState)
                }
            }

            8 -> (target as ToastHolder).toast?.show()
            9 -> (target as ClearTextDelegate).animateIcon(true)
            // The icon is updated from the current popup state, and that same value is recorded in
            // wasPopupShowing.
            10 -> { val delegate = target as DropdownDelegate; val showing = delegate.autoCompleteView.isPopupShowing; delegate.updateIcon(showing); delegate.wasPopupShowing = showing }
            11 -> (target as TextInputLayout).d.requestLayout()
            // The job is completed only when its flags show it neither finished nor canceled, so a
            // job that has already settled is left alone. The tracker's callback is cleared in
            // every case, including when there is no job.
            12 -> { val tracker = target as CallTracker; val job = tracker.job; if (job != null) { val flags = job.flags as ResultFlags; if (!flags.finished && !flags.canceled) { job.complete() } }; tracker.callback = null }
            13 -> (target as Refreshable).refresh()
            14 -> { val dispatchTarget = (target as WrapperHolder).dispatchTarget; dispatchTarget.executor.post(IndexedRunnable(dispatchTarget, 17)) }
            15 -> (target as CallResult).notImplemented()
            16 -> { val owner = target as I_2; val registry = owner.f
                // ON_PAUSE is dispatched only when b is 0, and doing so sets c. ON_STOP then needs
                // a to be 0 and c to be set, so a pause must have been recorded, now or earlier,
                // before a stop is dispatched; after the stop, d is set.
                if (owner.b == 0) { owner.c = true; registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }
                if (owner.a == 0 && owner.c) { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); owner.d = true }
            }
            17 -> (target as com.google.android.material.timepicker.e_2).e()
            // k() runs first and a() runs afterwards even if k() throws, and that exception still
            // propagates.
            18 -> { val task = target as com.google.firebase.storage.v_2; try { task.k() } finally { task.a() } }
            19 -> {
                val holder = target as MultiHolder
                val source = holder.source as ValueHolder
                // A fresh TaskRunner over the remote service is created on each run. It is passed
                // both to the function and to the completion listener, which runs on the async
                // queue's executor once the returned task completes.
                val transaction = TaskRunner(source.client as RemoteService)
                ((holder.function as TaskFunction).apply(transaction) as Task<Any?>)
                    .addOnCompleteListener((holder.queue as AsyncQueue).executor, CompletionListener(10, holder, transaction))
            }
            20 -> {
                val queue = target as PendingQueue
                val list = queue.pending
                // Actions run in list order from the head, and the loop stops as soon as blocker
                // becomes non-null, which an action can itself cause, leaving the rest queued.
                // Each entry is removed only after it runs, so one that throws stays at the head.
                while (!list.isEmpty() && queue.blocker == null) {
                    (list[0] as PendingAction).action.run()
                    list.removeAt(0)
                }
            }
            21 -> {
                val scheduler = target as BackfillScheduler
                val backfiller = scheduler.backfiller as IndexBackfiller
                // The backfill runs inside a persistence transaction named "Backfill Indexes",
                // with an ArgRunnable of kind 22 on the backfiller as its body. Its result is cast
                // to Int and logged as the number of documents written.
                val written = backfiller.persistence.runTransaction("Backfill Indexes", ArgRunnable(backfiller, 22)) as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", written)
                // Each pass schedules a new kind 21 SwitchRunnable on the same scheduler after
                // backfillDelay and keeps its handle in scheduledTask.
                scheduler.scheduledTask = (scheduler.queue as AsyncQueue).schedule(TimerId.INDEX_BACKFILL, IndexBackfiller.backfillDelay, SwitchRunnable(scheduler, 21))
            }
            22 -> {
                val scheduler = target as ConfigHolder
                val referenceDelegate = scheduler.store as DocumentStore
                val collector = scheduler.delegate as GarbageCollector
                // Collection runs as a single transaction. started is set only after it returns,
                // and the next pass is scheduled after initialDelay in the same way the backfill
                // reschedules itself.
                referenceDelegate.persistence.runTransaction("Collect garbage", PairSupplier(13, referenceDelegate, collector))
                scheduler.started = true
                scheduler.scheduledTask = (scheduler.queue as AsyncQueue).schedule(TimerId.GARBAGE_COLLECTION, GarbageCollector.initialDelay, SwitchRunnable(scheduler, 22))
            }
            23 -> {
                val migrator = target as Migrator
                // A one-element array lets EntryReader set the flag from inside the row callback;
                // the migration body runs only when the flag ends up true.
                val flags = arrayOf(false)
                val persistence = migrator.persistence as LocalStore
                persistence.query("SELECT migration_name FROM data_migrations").forEachRow(EntryReader(flags, 1))
                if (flags[0]) {
                    val uids = HashSet<String>()
                    val cursor = persistence.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    // On a read failure the cursor is closed, any error from closing is attached
                    // as suppressed, and the original is rethrown. On success the cursor is closed
                    // after the loop.
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (t: Throwable) {
                        try { cursor.close() } catch (t2: Throwable) { t.addSuppressed(t2) }
                        throw t
                    }
                    cursor.close()
                    val documentCache = persistence.documentCache
                    for (uid in uids) {
                        val user = User(uid)
                        val queue = persistence.mutationQueue(user, persistence.indexManager(user))
                        // Keys from every batch in this user's mutation queue are merged into one
                        // set, so a document touched by several batches appears once. Overlays are
                        // then recalculated for exactly those documents.
                        val keys = HashSet<Any?>()
                        val entries = (queue as MultiHolder).allBatches() as ArrayList<*>
                        val size = entries.size
                        var index = 0
                        while (index < size) {
                            val batch = entries[index]
                            index++
                            keys.addAll((batch as MutationBatch).keys())
                        }
                        val overlays = persistence.overlayCache(user)
                        OverlayBuilder(documentCache, queue, overlays, persistence.indexManager(user)).recalculate(documentCache.getAll(keys))
                    }
                    // The BUILD_OVERLAYS row is deleted only after every user has been processed,
                    // so an exception during recalculation leaves the row in place.
                    persistence.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            24 -> {
                val activity = target as Activity
                // A finishing activity is left alone. On API 28 and above, recreate() is used
                // directly.
                if (!activity.isFinishing) {
                    val mainHandler = ActivityRecreator.mainHandler
                    val relaunchMethod = ActivityRecreator.relaunchMethod
                    val api = Build.VERSION.SDK_INT
                    if (api >= 28) {
                        activity.recreate()
                    } else {
                        // Below API 28, reflection is tried only when a stop hook is available
                        // and, on API 26 or 27, a relaunch method was found. For example, API 27
                        // with no relaunchMethod skips straight to the plain recreate() at the
                        // end.
                        if ((api != 26 && api != 27 || relaunchMethod != null) &&
                            (ActivityRecreator.stopHook != null || ActivityRecreator.legacyStopHook != null)) {
                            try {
                                val token = ActivityRecreator.tokenField.get(activity)
                                // Both the token and the thread must be readable and non-null; if
                                // either is null, control falls through to the plain recreate().
                                if (token != null) {
                                    val thread = ActivityRecreator.threadField.get(activity)
                                    if (thread != null) {
                                        val application = activity.application
                                        val callbacks = RecreationCallbacks(activity)
                                        application.registerActivityLifecycleCallbacks(callbacks)

                                        // The callbacks are registered and a kind 19 PairRunnable
                                        // holding them and the token is posted before the
                                        // relaunch. The kind 20 PairRunnable is posted in a
                                        // finally, so it is queued even if the relaunch throws.
                                        mainHandler.post(PairRunnable(19, callbacks, token, false))
                                        // API 26 and 27 relaunch through the reflected method instead of recreate()
                                        val relaunch = api == 26 || api == 27

                                        try {
                                            if (relaunch) {
                                                relaunchMethod!!.invoke(thread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            mainHandler.post(PairRunnable(20, application, callbacks, false))
                                        }
                                        // This return is the only way the reflective path skips
                                        // the fallback recreate() below.
                                        return
                                    }
                                }
                            } catch (e: Throwable) {
                                // any failure falls back to a plain recreate()
                            }
                        }
                        // This is reached when any condition above fails or any step throws,
                        // including a relaunch that failed after its kind 20 runnable was posted.
                        activity.recreate()
                    }
                }
            }

            25 -> {
                val broadcaster = target as ConnectivityBroadcaster
                val netCallback = broadcaster.sink; val connectivityManager = broadcaster.connectivity.manager as ConnectivityManager
                // The connection types come from the capabilities of whichever network is active
                // when this runs, and they are sent to the broadcaster's sink.
                netCallback.send(ConnectivityMapper.toConnectionTypes(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }
            26 -> (target as io.flutter.plugin.platform.t_2).f(false)
            27 -> {
                val stream = (target as StreamCallback).stream as AbstractStream
                Logger.log(1, stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                stream.state = StreamState.Open
                // A health-check timer is scheduled only when healthCheck is null, so repeated
                // open notifications do not stack timers.
                stream.backoff.reset()
                if (stream.healthCheck == null) { stream.healthCheck = stream.queue.schedule(TimerId.HEALTH_CHECK_TIMEOUT, AbstractStream.healthCheckDelay, StreamRunnable(stream, 1)) }
            }
            28 -> {
                val tracker = target as OnlineStateTracker; tracker.timer = null
                // checkState requires the tracker to still be in state 1 when the timer fires;
                // only then is the message logged and the state set to 3.
                Support.checkState("Timer should be canceled if we transitioned to a different state.", tracker.state == 1)
                tracker.logMessage("Backend didn't respond within 10 seconds\n")
                tracker.setState(3)
            }
            else -> {
                // Any kind not matched above arrives here and needs a Throwable target. An
                // OutOfMemoryError is rethrown as a new OutOfMemoryError with the original as its
                // cause, so the error type is kept; anything else is wrapped in a
                // RuntimeException.
                val t = target as Throwable
                if (t is OutOfMemoryError) {
                    val oom = OutOfMemoryError("Firestore (26.0.2) ran out of memory. " + "Check your queries to make sure they are not loading an excessive amount of data.")
                    oom.initCause(t)
                    throw oom
                }
                throw RuntimeException("Internal error in Cloud Firestore (26.0.2).", t)
            }
        }
    }
}
