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
import executors.TaskExecutor
import functions.TaskFunction
import helpers.IndexedRunnable
import holders.ValueHolder
import local.CollectionResults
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

    constructor(entry: Map.Entry<*, *>, unused: EntryMarker?) : this(entry, 0)

    override fun run() {
        when (kind) {
            0 -> {
                val syncTask = (target as Map.Entry<*, *>).key as Key
                val task = syncTask.handler
                // The delegate is called only when the key's handler is enabled.
                if (task.isEnabled()) {
                    (task.delegate as FirebaseMessaging).m()
                }
            }

            1 -> {
                val m = target as Holder
                val executor = m.executor as TaskExecutor
                val y = ArgRunnable(m, 5)
                (executor as WorkerExecutor).post(y)
            }

            2 -> (target as ValueSink).send(null)
            3 -> {
                val view = target as View
                // The bang-bang assumes an InputMethodManager is always available; flag 1 asks for
                // the implicit show mode.
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!.showSoftInput(view, 1)
            }

            // pending is cleared only after it runs, so a runnable that throws stays set.
            4 -> { val m = target as PendingRunner; m.pending?.let { it.run(); m.pending = null } }
            5 -> Refresher.update(target as Refresher)
            6 -> {
                val r = target as FontLoader
                synchronized(r.lock) {
                    // A cleared callback means loading is no longer wanted, so the font fetch is
                    // skipped and cleanUp is not run.
                    if (r.callback == null) {
                        return
                    }
                }
                // Every failure in this block, including a non-OK result code, ends up as failure
                // and is passed to onFailed; only the success path returns early.
                val failure: Throwable = try {
                    val info = r.fetchFont()
                    val code = info.resultCode
                    if (code == 2) {
                        // this status only takes the lock once
                        synchronized(r.lock) {}
                    }
                    if (code == 0) {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val combinedHolder = try {
                            Trace.beginSection(android.support.v4.media.session.a_2.a0("TypefaceCompat.createFromFontInfo"))
                            val customTypeface = try {
                                TypefaceFactory.impl.createFromFontInfo(r.context, arrayOf(info), 0)
                            } finally {
                                Trace.endSection()
                            }
                            val buffer = FileMapping.mapFile(r.context, info.uri)
                            // A missing mapped buffer or typeface both count as failure, so the
                            // catch below reports onFailed instead of loading partial data.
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
                        // The callback is read again under the lock because it may have been
                        // cleared while the font was being built; a null listener drops the
                        // result.
                        synchronized(r.lock) { val listener = r.callback; listener?.onLoaded(combinedHolder) }
                        r.cleanUp()
                        return
                    } else {
                        throw RuntimeException("fetchFonts result is not OK. ($code)")
                    }
                } catch (t: Throwable) {
                    t
                }
                synchronized(r.lock) { val listener = r.callback; if (listener != null) { listener.onFailed(failure); } }
                r.cleanUp()
            }

            7 -> {
                val sheet = target as SettleTracker
                // The flag is reset first so a new settle step can be posted while this one runs.
                sheet.settlePosted = false
                val behavior = sheet.behavior as SideSheetBehavior<*>
                val i = behavior.i
                // When i reports that it is still settling, settling continues to targetState;
                // otherwise r is called only while h equals 2.
                if (i != null && i.settle()) {
                    sheet.continueSettlingTo(sheet.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(sheet.targetState)
                }
            }

            8 -> (target as ToastHolder).toast?.show()
            9 -> (target as ClearTextDelegate).animateIcon(true)
            // The popup state is stored after the icon update so the next check compares against
            // the state that was just shown.
            10 -> { val v = (target as DropdownDelegate); val s = v.autoCompleteView.isPopupShowing; v.updateIcon(s); v.wasPopupShowing = s }
            11 -> (target as TextInputLayout).d.requestLayout()
            // The job is completed only when it is neither finished nor canceled; either way the
            // callback is cleared afterwards.
            12 -> { val i = target as CallTracker; val c = i.job; if (c != null) { val flags = c.flags as ResultFlags; if (!flags.finished && !flags.canceled) { c.complete() } }; i.callback = null }
            13 -> (target as Refreshable).refresh()
            14 -> { val w = (target as WrapperHolder).dispatchTarget; w.executor.post(IndexedRunnable(w, 17)) }
            15 -> (target as CallResult).notImplemented()
            16 -> { val d = target as I_2; val r = d.f
                // ON_PAUSE is sent only when b is zero; ON_STOP additionally needs a zero and a
                // pause already recorded in c.
                if (d.b == 0) { d.c = true; r.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }
                if (d.a == 0 && d.c) { r.handleLifecycleEvent(Lifecycle.Event.ON_STOP); d.d = true }
            }
            17 -> (target as com.google.android.material.timepicker.e_2).e()
            18 -> { val t = target as com.google.firebase.storage.v_2; try { t.k() } finally { t.a() } }
            19 -> {
                val pairVal = target as MultiHolder
                val source = pairVal.source as ValueHolder
                val c = TaskRunner(source.client as RemoteService)
                ((pairVal.function as TaskFunction).apply(c) as Task<Any?>)
                    .addOnCompleteListener((pairVal.queue as AsyncQueue).executor, CompletionListener(10, pairVal, c))
            }
            // Actions run in order from the head, and draining stops as soon as a blocker is set,
            // even when that action set it; the rest stay queued.
            20 -> {
                val e = target as PendingQueue
                val list = e.pending
                while (!list.isEmpty() && e.blocker == null) {
                    (list[0] as PendingAction).action.run()
                    // The head is removed only after it runs, so an action that throws stays at
                    // the head of the list.
                    list.removeAt(0)
                }
            }
            21 -> {
                val w = target as BackfillScheduler
                val f = w.backfiller as IndexBackfiller
                val written = f.persistence.runTransaction("Backfill Indexes", ArgRunnable(f, 22)) as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", written)
                val g = IndexBackfiller.backfillDelay
                // The task reschedules itself with the same kind, so backfill repeats every
                // backfillDelay for as long as the queue runs it.
                w.scheduledTask = (w.queue as AsyncQueue).schedule(TimerId.INDEX_BACKFILL, g, SwitchRunnable(w, 21))
            }
            22 -> {
                val result = target as ConfigHolder
                val g = result.store as DocumentStore
                val repo = result.delegate as GarbageCollector
                g.persistence.runTransaction("Collect garbage", PairSupplier(13, g, repo)) as CollectionResults
                result.started = true
                // Garbage collection reschedules itself each run, waiting initialDelay between
                // runs.
                result.scheduledTask = (result.queue as AsyncQueue).schedule(TimerId.GARBAGE_COLLECTION, GarbageCollector.initialDelay, SwitchRunnable(result, 22))
            }
            23 -> {
                val result = target as Migrator
                val flags = arrayOf(false)
                val local = result.persistence as LocalStore
                local.query("SELECT migration_name FROM data_migrations").forEachRow(EntryReader(flags, 1))
                // flags[0] is set by the row reader over the migration names; when it stays false
                // there is nothing to do.
                if (flags[0]) {
                    val created = HashSet<String>()
                    val all = local.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    try {
                        while (all.moveToNext()) {
                            created.add(all.getString(0))
                        }
                    } catch (t: Throwable) {
                        // A failure while closing is attached to the original error as suppressed,
                        // so the first cause is the one rethrown.
                        try { all.close() } catch (t2: Throwable) { t.addSuppressed(t2) }
                        throw t
                    }
                    // The cursor is closed on both paths: here on success, and in the catch before
                    // rethrowing.
                    all.close()
                    val wb = local.documentCache
                    // For each user, every document key touched by a pending batch is gathered,
                    // and its overlays are rebuilt from the current documents.
                    for (uid in created) {
                        val user = User(uid)
                        val queue = local.mutationQueue(user, local.indexManager(user))
                        val keys = HashSet<Any?>()
                        val entries = (queue as MultiHolder).allBatches() as ArrayList<*>
                        val size = entries.size
                        var index = 0
                        while (index < size) {
                            val batch = entries[index]
                            index++
                            keys.addAll((batch as MutationBatch).keys())
                        }
                        val overlays = local.overlayCache(user)
                        OverlayBuilder(wb, queue, overlays, local.indexManager(user)).recalculate(wb.getAll(keys))
                    }
                    // The marker row is deleted only after all users are processed, so a failure
                    // partway through leaves the migration pending.
                    local.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            24 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val hl = ActivityRecreator.mainHandler
                    val m = ActivityRecreator.relaunchMethod
                    val api = Build.VERSION.SDK_INT
                    // From API 28 on, the platform recreate() is used directly.
                    if (api >= 28) {
                        activity.recreate()
                    } else {
                        // API 26 and 27 need the reflected relaunch method, and every level below
                        // 28 needs at least one stop hook; otherwise recreate() runs plain.
                        if ((api != 26 && api != 27 || m != null) &&
                            (ActivityRecreator.stopHook != null || ActivityRecreator.legacyStopHook != null)) {
                            try {
                                val obj = ActivityRecreator.tokenField.get(activity)
                                if (obj != null) {
                                    val thread = ActivityRecreator.threadField.get(activity)
                                    if (thread != null) {
                                        val application = activity.application
                                        val callbacks = RecreationCallbacks(activity)
                                        // The callbacks are registered before the relaunch and
                                        // posted for removal in the finally block, so they never
                                        // outlive this attempt, even when the relaunch throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)

                                        hl.post(PairRunnable(19, callbacks, obj, false))
                                        // API 26 and 27 relaunch through the reflected method instead of recreate()
                                        val relaunch = api == 26 || api == 27

                                        try {
                                            if (relaunch) {
                                                // The argument list passed here must match the
                                                // reflected method's signature exactly; null and
                                                // false fill the slots it does not use.
                                                m!!.invoke(thread, obj, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            hl.post(PairRunnable(20, application, callbacks, false))
                                        }
                                        return
                                    }
                                }
                            } catch (e: Throwable) {
                                // any failure falls back to a plain recreate()
                            }
                        }
                        // Reached when a field read returns null or reflection throws.
                        activity.recreate()
                    }
                }
            }

            25 -> {
                val broadcaster = target as ConnectivityBroadcaster
                val netCallback = broadcaster.sink; val cm = (broadcaster.connectivity.manager as ConnectivityManager)
                netCallback.send(ConnectivityMapper.toConnectionTypes(cm.getNetworkCapabilities(cm.activeNetwork)))
            }
            26 -> (target as io.flutter.plugin.platform.t_2).f(false)
            27 -> {
                val c = (target as StreamCallback).stream as AbstractStream
                Logger.log(1, c.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(c))
                c.state = StreamState.Open
                c.backoff.reset()
                // A health-check timer is scheduled only when none is pending, so opening again
                // does not stack timers.
                if (c.healthCheck == null) { c.healthCheck = c.queue.schedule(TimerId.HEALTH_CHECK_TIMEOUT, AbstractStream.healthCheckDelay, StreamRunnable(c, 1)) }
            }
            28 -> {
                // The timer reference is cleared first because this is the timer's own callback
                // firing.
                val c = target as OnlineStateTracker; c.timer = null
                // Any other state means the timer should have been canceled before it fired.
                Support.checkState("Timer should be canceled if we transitioned to a different state.", c.state == 1)
                c.logMessage("Backend didn't respond within 10 seconds\n")
                c.setState(3)
            }
            else -> {
                val t = target as Throwable
                // An OutOfMemoryError stays an OutOfMemoryError, with the original kept as its
                // cause; all other throwables are wrapped in a RuntimeException.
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
