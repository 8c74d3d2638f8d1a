/*
 * Drives SwitchRunnable, which is built from a target object and an integer kind and, when run,
 * does the work that the kind selects on that target. Each test covers a group of kinds, checking
 * what each one does on Android views and toasts, emoji font loading, callbacks and queues,
 * lifecycle owners and activities, a local SQL store, network and stream state, and error
 * wrapping. Delayed work goes through an AsyncQueue on the main looper, which Robolectric keeps
 * paused, so a test calls idle to run tasks that have come due. The direct executor runs work on
 * the calling thread, so its effects are visible as soon as run returns. The counter n is shared
 * within a test and checked as a running total.
 */
package app.task

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event
import async.AsyncQueue
import async.TimerId
import channels.*
import com.google.android.gms.tasks.Tasks
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.v_2
import components.Holder
import components.Key
import connectivity.ConnectivityBroadcaster
import dispatch.PendingQueue
import actions.PendingAction
import emoji.FontLoader
import endicons.*
import holders.ValueHolder
import java.io.File
import java.time.Duration
import local.*
import migrations.Migrator
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import plugin.CallResult
import plugin.ValueSink
import remote.*
import backfill.BackfillScheduler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import requests.TaskRunner
import sheets.SettleTracker
import shared.MultiHolder
import shared.StreamCallback
import state.ConfigHolder
import state.ResultFlags
import threading.WorkerExecutor
import toasts.ToastHolder
import ui.PendingRunner
import ui.Refresher

@RunWith(RobolectricTestRunner::class)
class SwitchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()
    private val queue = AsyncQueue(Handler(Looper.getMainLooper()))
    /**
     * Runs each task on the calling thread, so submitted work is finished before run returns.
     */
    private val direct = WorkerExecutor { it.run() }
    /**
     * Running total of callback calls within one test.
     */
    private var n = 0

    private fun run(target: Any?, kind: Int) = SwitchRunnable(target, kind).run()
    /**
     * Moves the paused main looper forward by ms and runs every task due by then; with 0 it runs
     * only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Scheduled tasks are AsyncQueue.DelayedTask instances; the cast fails for any other value.
     */
    private fun timer(task: Any?) = (task as AsyncQueue.DelayedTask).timerId

    @Test
    fun uiAndViewKinds() {
        val view = View(app)
        // Kind 3 on a view shows the soft keyboard.
        run(view, 3)
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        val runner = PendingRunner().apply { pending = Runnable { n++ } }
        // Kind 4 runs the pending runnable and then clears it; when the runnable throws, the line
        // below shows the clearing is skipped.
        run(runner, 4)
        assertEquals(1, n)
        assertNull(runner.pending)
        runner.pending = Runnable { throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { run(runner, 4) }
        assertNotNull(runner.pending)
        // Kind 5 invalidates the refresher's view.
        run(Refresher(view), 5)
        assertTrue(shadowOf(view).wasInvalidated())
        // the drag helper moves the sheet step by step to its edge, then the sheet takes the target state
        view.layout(100, 0, 200, 10)
        val behavior = SideSheetBehavior<View>().apply { h = 2; i = SideSheetBehavior.DragHelper(view, 0) }
        val sheet = SettleTracker(behavior).apply { targetState = 3; settlePosted = true }
        // Run only posts the settle: right after it the tracker is still marked as posted, and the
        // sheet moves only once the looper runs, bringing the view's left edge from 100 to 0 and
        // clearing settlePosted.
        run(sheet, 7)
        assertTrue(sheet.settlePosted)
        assertEquals(2, behavior.h)
        idle()
        assertEquals(0, view.left)
        assertEquals(3, behavior.h)
        assertFalse(sheet.settlePosted)
        val toast = Toast.makeText(app, "hi", Toast.LENGTH_SHORT)
        // Kind 8 shows the held toast.
        run(ToastHolder(toast), 8)
        assertSame(toast, ShadowToast.getLatestToast())
        val icon = View(app).apply { visibility = View.GONE; isActivated = true }
        // Kind 9 makes the end icon visible.
        run(ClearTextDelegate(icon), 9)
        assertEquals(View.VISIBLE, icon.visibility)
        val dropdown = DropdownDelegate(AutoCompleteTextView(app), icon).apply { wasPopupShowing = true }
        // Kind 10 deactivates the icon and clears wasPopupShowing.
        run(dropdown, 10)
        assertFalse(icon.isActivated || dropdown.wasPopupShowing)
        val layout = TextInputLayout(app)
        // This layout pass clears any layout request, so the assertion below shows that kind 11
        // made a new one.
        layout.d.layout(0, 0, 1, 1)
        run(layout, 11)
        assertTrue(layout.d.isLayoutRequested)
        run(com.google.android.material.timepicker.e_2 { n++ }, 17)
        // Kind 17 calls its callback and kind 26 passes false, so each adds one; with the earlier
        // kind 4 run, n reaches 3.
        run(io.flutter.plugin.platform.t_2 { if (!it) n++ }, 26)
        assertEquals(3, n)
    }

    @Test
    fun emojiFontKinds() {
        // the emoji font that Robolectric's native runtime ships, copied under its own name
        val font = File(app.cacheDir, "NotoColorEmoji.ttf")
        // Copies the font from the test classpath into the cache so a file Uri can point at it.
        javaClass.classLoader!!.getResourceAsStream("fonts/NotoColorEmoji.ttf").use { font.outputStream().use(it::copyTo) }
        val outcomes = ArrayList<Any?>()
        // Each loader's info provider returns that font file with the given result code, and its
        // callback records either the loaded holder or the failure message.
        fun loader(code: Int) = FontLoader(app) { FontLoader.FontInfo(Uri.fromFile(font), code) }.apply {
            callback = object : FontLoader.Callback {
                override fun onLoaded(repo: Holder) { outcomes += repo }
                override fun onFailed(t: Throwable?) { outcomes += t!!.message }
            }
        }
        val loaded = loader(0)
        // Result code 0 loads the font: the callback gets a holder with both parts set, and the
        // loader's callback is cleared afterwards.
        run(loaded, 6)
        val repo = outcomes.removeAt(0) as Holder
        assertNotNull(repo.first)
        assertNotNull(repo.second)
        assertNull(loaded.callback)
        // A nonzero code fails, with the code shown in the message.
        run(loader(1), 6)
        assertEquals(listOf("fetchFonts result is not OK. (1)"), outcomes)
        // with no callback the font is not fetched
        run(FontLoader(app) { n++; FontLoader.FontInfo(Uri.fromFile(font), 0) }, 6)
        // The info provider was never called.
        assertEquals(0, n)
    }

    @Test
    fun callbackAndQueueKinds() {
        // Builds a map entry whose key wraps an auto-init that counts into n; the two runs with a
        // null kind together add exactly one, since the four runs below add one each and n ends at
        // 5.
        fun key(enabled: Boolean) = mapOf(Key(Key.AutoInit(FirebaseMessaging { n++ }, enabled)) to 0).entries.first()
        SwitchRunnable(key(true), null).run()
        SwitchRunnable(key(false), null).run()
        run(Holder(direct, Runnable { n++ }), 1)
        run(Refreshable { n++ }, 13)
        run(WrapperHolder(WrapperHolder.Target(direct, Runnable { n++ })), 14)
        run(object : CallResult {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() { n++ }
        }, 15)
        assertEquals(5, n)
        val sent = ArrayList<Any?>()
        // Kind 2 sends a single null to the sink.
        run(ValueSink { sent += it }, 2)
        assertEquals(listOf(null), sent)
        // only a job neither finished nor canceled is completed; the callback is cleared
        val flags = ResultFlags()
        // A job that is neither finished nor canceled; kind 12 finishes it and clears the
        // callback.
        val call = CallTracker(CallTracker.Job(flags), Any())
        run(call, 12)
        assertTrue(flags.finished)
        assertNull(call.callback)
        val canceled = ResultFlags().apply { this.canceled = true }
        run(CallTracker(CallTracker.Job(canceled), null), 12)
        assertFalse(canceled.finished)
        val task = v_2 { throw IllegalStateException() }
        // Kind 18 lets the exception out but still marks the task finished.
        assertThrows(IllegalStateException::class.java) { run(task, 18) }
        assertTrue(task.finished)
        // the writes are committed only once the update function's task succeeds
        val service = RemoteService()
        // Kind 19 runs the update function, which records "w" and returns a successful task; the
        // commit happens only once the looper runs.
        run(MultiHolder(ValueHolder(service), functions.TaskFunction { it.writes += "w"; Tasks.forResult(1) }, queue), 19)
        idle()
        assertEquals(listOf("w"), service.committed)
        val pending = PendingQueue()
        // The second action sets a blocker, so draining stops after it: the first two are removed,
        // the third stays, and n goes from 5 to 6.
        pending.pending.addAll(listOf(PendingAction { n++ }, PendingAction { pending.blocker = 1 }, PendingAction { n++ }))
        run(pending, 20)
        assertEquals(6, n)
        assertEquals(1, pending.pending.size)
        pending.blocker = null
        // With the blocker cleared, a throwing action at the head stops the drain and is not
        // removed, so both actions remain.
        pending.pending.add(0, PendingAction { throw IllegalStateException() })
        assertThrows(IllegalStateException::class.java) { run(pending, 20) }
        assertEquals(2, pending.pending.size)
    }

    @Test
    fun lifecycleAndRecreateKinds() {
        // a resumed process pauses once no activity is resumed, and stops once none is started
        val events = ArrayList<Event>()
        val owner = I_2().apply { a = 1; b = 1 }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e -> events += e })
        owner.f.currentState = Lifecycle.State.RESUMED
        run(owner, 16)
        owner.b = 0
        run(owner, 16)
        assertEquals(Event.ON_PAUSE, events.last())
        owner.apply { a = 0; b = 1 }
        run(owner, 16)
        // The full list shows the first run added no event, the second added ON_PAUSE and the
        // third ON_STOP.
        assertEquals(listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_STOP), events)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        // Kind 24 recreates the activity: after the looper runs, the old instance is destroyed and
        // the controller holds a new one.
        run(activity, 24)
        idle()
        assertTrue(activity.isDestroyed)
        assertNotSame(activity, controller.get())
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get()
        finishing.finish()
        // A finishing activity is not recreated.
        run(finishing, 24)
        idle()
        assertFalse(finishing.isDestroyed)
    }

    @Test
    fun firestoreSqlKinds() {
        val store = LocalStore()
        // Each row becomes its column values joined with commas.
        fun rows(sql: String) = store.query(sql).openCursor().use { c ->
            buildList { while (c.moveToNext()) add((0 until c.columnCount).joinToString(",") { c.getString(it) }) }
        }
        // Three remote documents, of which only "a" is already indexed.
        for (doc in listOf("a", "b", "c")) store.execute("INSERT INTO remote_documents VALUES (?, ?)", doc, "{}")
        store.execute("INSERT INTO index_entries VALUES (?)", "a")
        val backfill = BackfillScheduler(IndexBackfiller(store), queue)
        // Kind 21 indexes "b" and "c" at once and schedules the next pass under INDEX_BACKFILL;
        // after backfillDelay the later "d" is indexed as well.
        run(backfill, 21)
        assertEquals(listOf("a", "b", "c"), rows("SELECT path FROM index_entries ORDER BY path"))
        assertEquals(TimerId.INDEX_BACKFILL, timer(backfill.scheduledTask))
        store.execute("INSERT INTO remote_documents VALUES (?, ?)", "d", "{}")
        idle(IndexBackfiller.backfillDelay)
        assertEquals(4, rows("SELECT path FROM index_entries").size)
        // garbage: documents that neither a target nor a pending write holds
        store.execute("INSERT INTO target_documents VALUES (?, ?)", 1, "a")
        for ((batch, doc, value) in listOf(Triple(1, "b", "x"), Triple(2, "b", "y"), Triple(2, "e", "z")))
            store.execute("INSERT INTO mutations VALUES (?, ?, ?, ?)", "u", batch, doc, value)
        val gc = ConfigHolder(DocumentStore(store), GarbageCollector(), queue)
        // "a" is held by a target and "b" by pending writes, so kind 22 deletes "c" and "d", marks
        // the collector started and schedules the next run.
        run(gc, 22)
        assertEquals(listOf("a", "b"), rows("SELECT path FROM remote_documents ORDER BY path"))
        assertTrue(gc.started)
        assertEquals(TimerId.GARBAGE_COLLECTION, timer(gc.scheduledTask))
        val migrator = Migrator(store)
        // Without the BUILD_OVERLAYS marker, kind 23 builds no overlays.
        run(migrator, 23)
        assertTrue(rows("SELECT * FROM document_overlays").isEmpty())
        store.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
        store.execute("INSERT INTO mutation_queues VALUES (?)", "u")
        run(migrator, 23)
        // Each document gets one overlay from batch 2, the highest batch in the mutations: "b"
        // gets y, not x. The marker is then removed.
        assertEquals(listOf("u,b,2,y", "u,e,2,z"), rows("SELECT * FROM document_overlays ORDER BY path"))
        assertTrue(rows("SELECT * FROM data_migrations").isEmpty())
    }

    @Test
    fun networkAndStreamKinds() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Makes the active network report a Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        val sent = ArrayList<Any?>()
        // Kind 25 sends the list of transport names, here only "wifi".
        run(ConnectivityBroadcaster({ sent += it }, ConnectivityBroadcaster.Connectivity(cm)), 25)
        assertEquals(listOf(listOf("wifi")), sent)
        val stream = AbstractStream(queue)
        // Kind 27 opens the stream and schedules a health-check timeout; a second run keeps that
        // same task.
        run(StreamCallback(stream), 27)
        val healthCheck = stream.healthCheck
        assertEquals(StreamState.Open, stream.state)
        assertEquals(TimerId.HEALTH_CHECK_TIMEOUT, timer(healthCheck))
        run(StreamCallback(stream), 27)
        assertSame(healthCheck, stream.healthCheck)
        val online = OnlineStateTracker().apply { state = 1; timer = Any() }
        // From state 1 with a timer set, kind 28 clears the timer and sets state 3; running it
        // again in that state throws.
        run(online, 28)
        assertNull(online.timer)
        assertEquals(3, online.state)
        val e = assertThrows(IllegalStateException::class.java) { run(online, 28) }
        assertEquals("Timer should be canceled if we transitioned to a different state.", e.message)
    }

    @Test
    fun errorWrapping() {
        val oom = OutOfMemoryError()
        // Kind 29 throws a new OutOfMemoryError with a query hint in its message and the original
        // error as its cause.
        val thrown = assertThrows(OutOfMemoryError::class.java) { run(oom, 29) }
        assertTrue(thrown.message!!.endsWith("ran out of memory. Check your queries to make sure they are not loading an excessive amount of data."))
        assertSame(oom, thrown.cause)
        val cause = Exception()
        // Kind 30 wraps the exception in a RuntimeException that keeps it as the cause.
        val wrapped = assertThrows(RuntimeException::class.java) { run(cause, 30) }
        assertEquals("Internal error in Cloud Firestore (26.0.2).", wrapped.message)
        assertSame(cause, wrapped.cause)
    }
}
