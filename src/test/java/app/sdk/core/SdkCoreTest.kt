/*
 * Tests the SDK core against a real component container on the Robolectric application, with a
 * local payment backend whose URL is given to the network client. The tracker, preference store
 * and config store all come from that one container, and constructing it makes it the global app
 * factory. Stored events sit under one preference key as JSON objects joined by a separator, and
 * the helpers read, write and count that list directly. tearDown closes the backend and resets the
 * global factory, the backend URL and the shared container values, so each test starts from an
 * empty state.
 */
package app.sdk.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import backend.PaymentBackend
import config.AppLinks
import env.EnvironmentType
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.NotInitializedException
import model.IntentSDKConfig
import model.UpiAppInfo
import netclient.NetworkClientProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentapp.PaymentAppProvider
import prefs.PreferenceStore
import q.ComponentListenerRegistrar

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The `also` makes this container the global factory that the SDK functions and getAppFactory
     * resolve; tests set appFactory to null to reach the uninitialized paths.
     */
    private val container = ComponentContainer(app).also { appFactory = it }
    /**
     * The URL is set before any test body runs, so every request the tracker or sync tasks make
     * reaches this backend.
     */
    private val backend = PaymentBackend().also { NetworkClientProvider.backendUrl = it.url }
    private val tracker = container.get(AnalyticsTracker::class.java)
    private val prefs = container.get(PreferenceStore::class.java)
    private val settings = container.get(IntentSDKConfig::class.java).store
    /**
     * Values set through ComponentContainer.set are static and outlive a test instance, which is
     * why tearDown clears each key; the first four are also copied into event data.
     */
    private val shared = listOf("transactionId", "merchantOrderId", "merchantUserId", "flowId", "merchantSdkEnv", "KEY_PRIMER_TOKEN")

    @After
    fun tearDown() {
        backend.close()
        NetworkClientProvider.backendUrl = null
        appFactory = null
        shared.forEach { ComponentContainer.set(null, it) }
    }

    /**
     * Gives null when nothing is stored; otherwise each stored entry's eventName, in stored order.
     */
    private fun names() = prefs.preferences().getString("1bca992e", null)?.split("@%#")?.map { JSONObject(it).getString("eventName") }

    /**
     * Replaces the whole stored list with events that carry empty eventData.
     */
    private fun store(vararg names: String) = prefs.putString("1bca992e", names.joinToString("@%#") { """{"eventName":"$it","eventData":{}}""" })

    /**
     * Event names the backend received, in arrival order.
     */
    private fun ingested() = backend.events.map { it.getString("eventName") }

    @Test
    fun containerKeepsTrackerAndCreatesFreshEvents() {
        // get and resolve return the same tracker, but createEvent builds a new object on each
        // call.
        assertSame(tracker, container.resolve(AnalyticsTracker::class.java))
        assertSame(container, tracker.objectFactory)
        assertNotSame(tracker.createEvent("A"), tracker.createEvent("A"))
    }

    @Test
    fun trackedEventsGetCommonFieldsWhileBatchingIsOn() {
        // Each value is "<key>-1", so the check below can match every field by its key name.
        shared.take(4).forEach { ComponentContainer.set("$it-1", it) }
        tracker.track(tracker.createEvent("A"))
        tracker.send(tracker.createEvent("B"))
        // While batching ingestion is on, both track and send append to the local store, so A and
        // B are its first two entries.
        val (a, b) = prefs.preferences().getString("1bca992e", null)!!.split("@%#").map { JSONObject(it).getJSONObject("eventData") }
        shared.take(4).forEach { assertEquals("$it-1", a.getString(it)) }
        // The session id appears in event data with its dashes removed.
        assertEquals(container.sessionId!!.replace("-", ""), a.getString("sessionId"))
        // The counter grows by one from one event to the next.
        assertEquals(a.getLong("sdkEventCounter") + 1, b.getLong("sdkEventCounter"))
        // With ingestion batching off, C is not stored, so the list stays A, B.
        settings.putBoolean("event_batching_event_ingestion_enabled", false)
        tracker.track(tracker.createEvent("C"))
        assertEquals(listOf("A", "B"), names())
    }

    @Test
    fun takeBatchSendsUpToBatchSizeAndStoresTheRestBack() = runBlocking {
        ComponentContainer.set("pt", "KEY_PRIMER_TOKEN")
        prefs.putString("other", "kept")
        // Pairs of stored count and expected remainder with batch size 3: 2 events are all sent
        // and the key is gone, 3 are sent exactly, and of 5 only e0 to e2 go while e3 and e4 are
        // written back.
        for ((count, left) in listOf(2 to null, 3 to null, 5 to listOf("e3", "e4"))) {
            backend.events.clear()
            store(*Array(count) { "e$it" })
            tracker.takeBatch(prefs, 3)
            assertEquals(List(minOf(count, 3)) { "e$it" }, ingested())
            assertEquals(left, names())
        }
        // taking a batch removes only the events, not other values in the same store
        assertEquals("kept", prefs.preferences().getString("other", null))
        // The primer token set above is sent as a bearer authorization header.
        assertEquals("Bearer pt", backend.requests.last().authorization)
    }

    @Test
    fun configTaskSyncsConfigAndFlushesEventsAboveTheLimit() = runBlocking {
        backend.sdkStartupConfig = JSONObject("""{"validForMs":60000,"eventBatching":{"localEventSizeLimit":2}}""")
        store("a")
        // The first run fetches the merchant config once and appends SDK_SYNC_CONFIG_SUCCESS after
        // the stored "a".
        EventSyncTask(0)(this)
        assertEquals("/apis/pg-meta/apis/sdk/v3/merchants/SAMPLEMERCHANT/config", backend.requests.single().path)
        assertEquals(listOf("a", "SDK_SYNC_CONFIG_SUCCESS"), names())
        // That makes three stored events, above the limit of 2, so the next run replaces them all
        // with a single SDK_EVENTS_FLUSHED event and makes no second config request.
        tracker.track(tracker.createEvent("b"))
        EventSyncTask(0)(this)
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), names())
        assertEquals(1, backend.requests.size)
        // With no global factory, both task kinds return without throwing.
        appFactory = null
        EventSyncTask(0)(this)
        EventSyncTask(1)(this)
    }

    @Test
    fun syncTaskSendsBatchesUntilTimeoutOneLoopAtATime() = runBlocking {
        // Delay 20 ms, timeout 300 ms and batch size 2: the three events go out as e0, e1 and then
        // e2.
        settings.putLong("event_batching_delay_ms", 20)
        settings.putLong("event_batching_timeout_ms", 300)
        settings.preferences().edit().putInt("event_batching_batch_size_int", 2).commit()
        store("e0", "e1", "e2")
        val loop = launch(Dispatchers.IO) { EventSyncTask(1)(this) }
        // Waits until the loop has flagged itself as running before asking for another sync.
        while (!AnalyticsTracker.syncRunning) delay(1)
        // A sync request while a loop is running leaves that loop active and starts no second one.
        tracker.syncEvents()
        assertTrue(loop.isActive)
        loop.join()
        assertEquals(listOf("e0", "e1", "e2"), ingested())
        assertFalse(AnalyticsTracker.syncRunning)
        // With batching off no loop starts, and none is left marked as running.
        settings.putBoolean("event_batching_enabled", false)
        tracker.syncEvents()
        assertFalse(AnalyticsTracker.syncRunning)
    }

    @Test
    fun environmentAndInitCheck() {
        // With no environment value set, RELEASE is returned.
        assertEquals(EnvironmentType.RELEASE, getEnvironment(container))
        // RELEASE and UAT count as production; STAGE and SANDBOX do not.
        for ((env, production) in mapOf(EnvironmentType.RELEASE to true, EnvironmentType.UAT to true, EnvironmentType.STAGE to false, EnvironmentType.SANDBOX to false)) {
            ComponentContainer.set(env, "merchantSdkEnv")
            assertEquals(production, isProduction(container))
        }
        appFactory = null
        assertTrue(assertThrows(NotInitializedException::class.java) { getAppFactory() }.message!!.contains("is not initialized"))
    }

    @Test
    fun flowIdKeepsUpTo64AsciiLettersAndDigits() {
        // Dashes, underscores, the space, the accented letter and "!" are dropped, leaving
        // "ab12c".
        setFlowId(container, "ab-12_c é!")
        assertEquals("ab12c", ComponentContainer.get("flowId"))
        // The filtered value is 65 characters, 63 x's plus "yz", and is cut to 64, which keeps the
        // "y".
        setFlowId(container, "x".repeat(63) + "-yz")
        assertEquals("x".repeat(63) + "y", ComponentContainer.get("flowId"))
    }

    @Test
    fun anUnlistedSignerIsNotTrusted() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // The package is given a signature that is not on the SDK's list.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        shadowOf(app.packageManager).installPackage(info)
        assertFalse(isTrustedSigner(container))
    }

    @Test
    fun resolvableAppsAreTheInstalledUpiApps() {
        val pm = shadowOf(app.packageManager)
        // An installed package only counts if one of its activities handles VIEW intents with the
        // upi scheme; the result carries package, label and lastUpdateTime.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.upi.app"
            lastUpdateTime = 42
            applicationInfo = ApplicationInfo().apply { packageName = "com.upi.app"; nonLocalizedLabel = "UPI App" }
        })
        val pay = ComponentName("com.upi.app", "com.upi.app.Pay")
        pm.addActivityIfNotPresent(pay)
        pm.addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
        assertEquals(listOf(UpiAppInfo("com.upi.app", "UPI App", 42)), getResolvableApps(container))
    }

    @Test
    fun appCommAsksThePaymentAppOrAnswersNullWithoutContainer() {
        // Registers the payment app's provider at the app-comm authority so the query gets an
        // answer.
        Robolectric.setupContentProvider(PaymentAppProvider::class.java, AppLinks.APP_COMM_URI.authority)
        ComponentContainer.set("u1", "merchantUserId")
        val answers = LinkedBlockingQueue<Any>()
        // The answer can arrive on another thread, so it goes through a blocking queue and the
        // test waits up to 15 s; a null answer is stored as "none".
        startAppComm(container, ComponentListenerRegistrar(container)) { answers.put(it ?: "none") }
        assertTrue(JSONObject(answers.poll(15, TimeUnit.SECONDS) as String).getString("mappingId").startsWith("U"))
        // With no container the callback gets null at once, which is why a poll without a timeout
        // finds it.
        startAppComm(null, ComponentListenerRegistrar(container)) { answers.put(it ?: "none") }
        assertEquals("none", answers.poll())
        // The first call logs APP_COMM_STARTED and the call without a container logs
        // SDK_EXCEPTION.
        assertEquals(listOf("APP_COMM_STARTED", "SDK_EXCEPTION"), names())
    }
}
