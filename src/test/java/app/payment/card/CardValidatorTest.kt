/*
 * Tests three things against a local PaymentBackend whose card config, startup config and
 * ingestion status each test sets: card validation, SDK config sync and event ingestion. setUp
 * points appFactory and NetworkClientProvider.backendUrl at this test's container and backend, and
 * tearDown clears them. Validation fetches the card config from the backend and checks the card
 * against it. The failing rule's text goes in the shared CardValidator.errorMessage, which is
 * empty after a pass. Sync and ingestion write through the two SharedPreferences stores held in
 * fields, which the tests read back.
 */
package app.payment.card

import android.content.Context
import android.os.SystemClock
import androidx.preference.ListPreference
import app.sdk.core.AnalyticsTracker
import app.sdk.core.ComponentContainer
import app.sdk.core.appFactory
import backend.PaymentBackend
import card.CardDetails
import common.VersionProvider
import flag.FlagHolder
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutorService
import javax.crypto.KeyAgreement
import kotlinx.coroutines.runBlocking
import netclient.NetworkClientProvider
import network.SdkConfigApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import model.IntentSDKConfig
import prefs.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class CardValidatorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val container = ComponentContainer(ctx)
    private val store = container.get(PreferenceStore::class.java)
    private val prefs = store.getSharedPreferences()
    /**
     * IntentSDKConfig has its own preference store, separate from the events store above.
     */
    private val configStore = container.get(IntentSDKConfig::class.java).store
    private val config = configStore.getSharedPreferences()
    private val backend = PaymentBackend()
    private val now = Calendar.getInstance()
    /**
     * Expiry years are built from the current year, so results stay the same whatever year the
     * tests run in.
     */
    private val year = now.get(Calendar.YEAR)
    private val visa = "4111111111111111"
    /**
     * Two networks, numbers starting with 4 or with 51 to 55, both 16 digits with 3-digit CVVs.
     * Holder names may hold letters, spaces and dots.
     */
    private val cardConfig = JSONObject(
        """{"networks":[{"verification":"^4","cardNumberLength":"16","cvvLength":"3"},
        {"verification":"^5[1-5]","cardNumberLength":"16","cvvLength":"3"}],"cardHolderName":{"verification":"^[A-Za-z .]+$"}}"""
    )

    @Before
    fun setUp() {
        appFactory = container
        NetworkClientProvider.backendUrl = backend.url
    }

    @After
    fun tearDown() {
        backend.close()
        NetworkClientProvider.backendUrl = null
        appFactory = null
    }

    /**
     * The default expiry is December two years ahead, so only the field a case changes can fail.
     */
    private fun card(number: String, cvv: String = "123", month: String = "12", year: String = "${this.year + 2}", name: String = "Asha Rao") =
        CardDetails(number, cvv, month, year, name)

    /**
     * validateCard suspends; runBlocking waits for its Boolean.
     */
    private fun validate(card: CardDetails) = runBlocking { CardValidator.cardConfigFetcher.validateCard(card, container) }

    /**
     * Same stored-events key and separator that ingestion appends to.
     */
    private fun storedEvents() = prefs.getString("1bca992e", "")!!.split("@%#").map { JSONObject(it) }

    @Test
    fun goodVisaAndMastercardPass() {
        backend.cardConfig = cardConfig
        // A message left by an earlier failure must be reset to empty by a pass.
        CardValidator.errorMessage = "left by an earlier card"
        // Both cards pass. For the second, Calendar.MONTH counts from 0, so +1 and %02d give the
        // current month, e.g. 03 for March, with this year.
        assertTrue(validate(card(visa)))
        // a card expiring this month is still good
        assertTrue(validate(card("5555555555554444", month = "%02d".format(now.get(Calendar.MONTH) + 1), year = "$year")))
        assertEquals("", CardValidator.errorMessage)
        // A set shows every request went to the card config path, without fixing how often it was
        // fetched.
        assertEquals(setOf("GET /web-sdk/v1/cards/config"), backend.requests.map { "${it.method} ${it.path}" }.toSet())
    }

    @Test
    fun eachFailingRuleGivesItsMessage() {
        backend.cardConfig = cardConfig
        val number = "Invalid Card Number. Please enter a valid card number."
        val expiry = "Invalid Expiry Date. Please enter a valid expiry date."
        // Each case breaks one rule of an otherwise valid card. 6011… matches neither pattern. For
        // the Luhn check, 4111111111111111 sums to 8 (4 doubled) + 14 (seven doubled 1s) + 8 (the
        // other 1s) = 30, a multiple of 10; ending in 2 gives 31 and fails. A 4-digit CVV exceeds
        // cvvLength 3. January of last year and a year far ahead both fail expiry. An underscore
        // or digit fails the name pattern.
        listOf(
            card("6011111111111117") to number, // no network's pattern
            card("4111111111111112") to number, // Luhn sum
            card(visa, cvv = "1234") to "Invalid CVV. Please enter a valid CVV.",
            card(visa, month = "01", year = "${year - 1}") to expiry,
            card(visa, year = "2100") to expiry,
            card(visa, name = "Asha_R4o") to "Invalid Card Holder Name. Please enter a valid card holder name.",
        ).forEach { (card, message) ->
            assertFalse(card.toString(), validate(card))
            assertEquals(message, CardValidator.errorMessage)
        }
    }

    @Test
    fun configApiFailureFailsTheCard() {
        // With no cardConfig set, the backend's error body becomes errorMessage and is also stored
        // in a CARD_VALIDATION_API_FAILURE event.
        assertFalse(validate(card(visa)))
        val body = JSONObject().put("message", "no card config").toString()
        assertEquals(body, CardValidator.errorMessage)
        val failure = storedEvents().last()
        assertEquals("CARD_VALIDATION_API_FAILURE", failure.getString("eventName"))
        assertEquals(body, failure.getJSONObject("eventData").getString("errorMessage"))

        // A config with no networks and no cardHolderName also fails, and its message names
        // cardHolderName.
        backend.cardConfig = JSONObject().put("networks", JSONArray())
        assertFalse(validate(card(visa)))
        assertTrue(CardValidator.errorMessage, CardValidator.errorMessage.contains("cardHolderName"))

        backend.close() // no answer at all
        assertFalse(validate(card(visa)))
    }

    @Test
    fun syncSdkConfigWritesSkipsAndKeepsOnFailure() = runBlocking<Unit> {
        backend.sdkStartupConfig = JSONObject(
            """{"eventBatching":{"enabled":true,"eventIngestionEnabled":true,"timeoutMs":9000,"delayMs":50,"batchSize":3,
            "localEventSizeLimit":2048},"validForMs":3600000,"sdk_config_is_should_show_enabled":true,
            "paymentOptions":{"enabled":true,"timeoutMs":7000}}"""
        )
        val start = System.currentTimeMillis()
        // Each field is stored under its own key as Long, Int or Boolean, as the map shows. Next
        // to them goes a valid-till of at least now plus validForMs.
        SdkConfigApi.syncSdkConfig(container)
        val settings = config.all - "sdk_config_valid_till_ms"
        assertEquals(
            mapOf(
                "event_batching_enabled" to true, "event_batching_event_ingestion_enabled" to true,
                "event_batching_timeout_ms" to 9000L, "event_batching_delay_ms" to 50L, "event_batching_batch_size_int" to 3,
                "event_local_event_size_limit" to 2048L, "sdk_config_valid_for_ms" to 3600000L,
                "sdk_config_is_should_show_enabled" to true, "payment_options_is_enabled" to true,
                "payment_options_api_timeout" to 7000L,
            ), settings
        )
        assertTrue(config.getLong("sdk_config_valid_till_ms", 0) >= start + 3600000)
        assertEquals("/apis/pg-meta/apis/sdk/v3/merchants/SAMPLEMERCHANT/config", backend.requests.single().path)

        SdkConfigApi.syncSdkConfig(container) // still valid: no call
        assertEquals(1, backend.requests.size)

        // syncedAt + 3600000 equals start − 3600000, an hour before the test began. That puts
        // valid-till in the past, so the next sync calls the backend again.
        backend.sdkStartupConfig = null
        val syncedAt = start - 7200000 // as if that sync was two hours ago: its window has passed
        configStore.putLong("sdk_config_valid_till_ms", syncedAt + 3600000)
        val failedAt = System.currentTimeMillis()
        SdkConfigApi.syncSdkConfig(container)
        assertEquals(2, backend.requests.size)
        // The failed sync keeps every earlier setting but still pushes valid-till at least an hour
        // past the failure.
        assertEquals(settings, config.all - "sdk_config_valid_till_ms")
        assertTrue(config.getLong("sdk_config_valid_till_ms", 0) >= failedAt + 3600000)
        val failure = storedEvents().last().getJSONObject("eventData")
        // The failure records the previous sync time, which equals the old valid-till minus the
        // stored 3600000 ms window: (start − 3600000) − 3600000 = syncedAt.
        assertEquals(Date(syncedAt).toString(), failure.getString("lastUpdateTimeStr"))
    }

    @Test
    fun failedBatchIsStoredBackAndSentLater() = runBlocking<Unit> {
        // One event stored before the send, to show the failed batch is added after it.
        store.putString("1bca992e", """{"eventName":"OLD"}""")
        val events = arrayOf("""{"eventName":"A","eventData":{"n":1}}""", """{"eventName":"B"}""")
        // On a 500 from ingestion, sendEvents appends the batch to the stored events, joined by
        // the same separator.
        backend.ingestionStatus = 500
        CardValidator.eventIngester.sendEvents(container, "tok", events)
        val sent = backend.requests.single()
        assertEquals("POST /apis/pg-ingestion/client/v1/events/batch Bearer tok", "${sent.method} ${sent.path} ${sent.authorization}")
        val body = JSONObject(sent.body).getJSONArray("events")
        assertEquals(listOf("A", "B"), (0 until body.length()).map { body.getJSONObject(it).getString("eventName") })
        assertEquals("""{"eventName":"OLD"}@%#""" + events.joinToString("@%#"), prefs.getString("1bca992e", null))

        backend.ingestionStatus = 200
        // With ingestion succeeding, takeBatch sends all three stored events in stored order, with
        // eventData intact, and removes the key.
        container.get(AnalyticsTracker::class.java).takeBatch(store, 6)
        assertEquals(listOf("OLD", "A", "B"), backend.events.map { it.getString("eventName") })
        assertEquals(1, backend.events[1].getJSONObject("eventData").getInt("n"))
        assertNull(prefs.getString("1bca992e", null))
    }

    @Test
    fun versionsEnginesExecutorTestAndTime() {
        val noLocal = ArrayList<Boolean>()
        fun versions(local: Int, remote: Int) = object : VersionProvider {
            override fun getLocalVersion(context: Context?) = local
            override fun getRemoteVersion(context: Context?, noLocalVersion: Boolean) = remote.also { noLocal += noLocalVersion }
        }
        val v = CardValidator(0)
        // Local 0 counts as no local version (true in noLocal) and selects 0. Local 2 with remote
        // 3 selects 1. Equal non-zero 3/3 selects -1.
        assertEquals(listOf(0, 1, -1), listOf(0 to 0, 2 to 3, 3 to 3).map { (l, r) -> v.compareVersions(ctx, versions(l, r)).selection })
        assertEquals(listOf(true, false, false), noLocal)
        // The constructor int decides what getInstance builds: 17 a KeyAgreement, 0 a
        // MessageDigest.
        assertTrue(CardValidator(17).getInstance("DH", null) is KeyAgreement)
        assertTrue(v.getInstance("SHA-256", null) is MessageDigest)
        // With 0, create returns an executor whose first thread carries the name asserted below;
        // close shuts it down.
        val pool = v.create() as ExecutorService
        assertEquals("grpc-okhttp-0", pool.submit<String> { Thread.currentThread().name }.get())
        v.close(pool)
        assertTrue(pool.isShutdown)
        // test also depends on the int: 6 answers false for true, while 0 returns the FlagHolder's
        // value.
        assertEquals(listOf(false, true, false), listOf(CardValidator(6).test(true), v.test(FlagHolder(false)), v.test(FlagHolder(true))))
        assertEquals(SystemClock.elapsedRealtime(), v.getTime())
    }

    @Test
    fun summaryIsTheEntryOrNotSet() {
        val preference = ListPreference(ctx)
        // string 0x7f1100c2 of the aapt-built resources; a missing id throws
        assertEquals("Not set", CardValidator(0).provideSummary(preference))
        // Once an entry is set, provideSummary returns it instead of the resource text.
        preference.entry = "Weekly"
        assertEquals("Weekly", CardValidator(0).provideSummary(preference))
    }
}
