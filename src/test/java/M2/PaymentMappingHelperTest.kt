package M2

import C0.WrappedThrowable
import I3.LegacyRecord
import K3.FlagHolder
import U4.MethodResultSink
import a5.EnvironmentType
import app.sdk.core.ComponentContainer
import app.sdk.core.appFactory
import com.google.android.gms.tasks.Tasks
import java.security.KeyFactory
import java.security.Signature
import kotlinx.coroutines.runBlocking
import m.ApiEnvironment
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paymentapp.PaymentAppProvider
import r.SharedPrefsComponent
import z3.PlatformException

@RunWith(RobolectricTestRunner::class)
class PaymentMappingHelperTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh container; only the
     * companion values carry over.
     */
    private val container = ComponentContainer(RuntimeEnvironment.getApplication())
    /**
     * Reads the sdk_mapping_ids file, where the mapping ids are stored.
     */
    private val prefs = container.get(SharedPrefsComponent::class.java).sharedPreferences()

    @Before
    fun setUp() {
        appFactory = container
    }

    @After
    fun tearDown() {
        appFactory = null
        ComponentContainer.set(null, "merchantSdkEnv")
        ComponentContainer.set(null, "merchantUserId")
    }

    @Test
    fun buildUrlPerEnvironment() {
        // null and PRODUCTION both give the production URL. The two simulator environments add
        // "-sandbox" to the path; for example SIMULATOR_UAT gives its base URL plus
        // /apis/pg-sandbox/v2/sdk/pay.
        val urls = listOf(null, EnvironmentType.PRODUCTION, EnvironmentType.SIMULATOR_UAT, EnvironmentType.STAGE, EnvironmentType.SIMULATOR_STAGE)
            .map { ComponentContainer.set(it, "merchantSdkEnv"); PaymentMappingHelper.buildUrl(container, "/apis/pg", "/v2/sdk/pay") }
        val production = ApiEnvironment.API_PRODUCTION.baseUrl + "/apis/pg"
        assertEquals(
            listOf(
                production, production, ApiEnvironment.SIMULATOR_UAT.baseUrl + "/apis/pg-sandbox",
                ApiEnvironment.API_STAGE.baseUrl + "/apis/pg", ApiEnvironment.SIMULATOR_STAGE.baseUrl + "/apis/pg-sandbox",
            ).map { "$it/v2/sdk/pay" }, urls
        )
    }

    @Test
    fun mappingIdNoneBlankNewAndKept() = runBlocking<Unit> {
        val helper = PaymentMappingHelper.DEFAULT
        // Keeps only the keys starting with mappingId and ignores any other keys in the file.
        fun stored() = prefs.all.filterKeys { it.startsWith("mappingId") }
        // This must run before the provider is registered, since the registration stays in place
        // for the rest of the test.
        assertNull(helper.getOrCreateMappingId(container)) // no payment app answers
        Robolectric.setupContentProvider(PaymentAppProvider::class.java, "com.valdano.app.sdk.appcomm")
        // Gives blank rather than null, and nothing is stored for it.
        assertEquals("", helper.getOrCreateMappingId(container)) // no merchant user: blank remote id
        assertTrue(stored().isEmpty())

        ComponentContainer.set("user-7", "merchantUserId")
        val id = helper.getOrCreateMappingId(container) as String
        // The id is SIMP followed by 32 uppercase hex digits.
        assertTrue(id, id.matches(Regex("SIMP[0-9A-F]{32}")))
        // single() throws unless exactly one mapping id entry was stored.
        val (key, value) = stored().entries.single()
        // The key is mappingIdU followed by 16 uppercase hex digits.
        assertTrue(key, key.matches(Regex("mappingIdU[0-9A-F]{16}")))
        assertEquals(id, value)
        // A later call returns the stored id instead of making a new one.
        assertEquals(id, helper.getOrCreateMappingId(container))
    }

    @Test
    fun thenGivesNullResultOrInternalError() {
        // A successful task gives a successful result of null, not the input "x".
        val ok = PaymentMappingHelper.DEFAULT.then(Tasks.forResult<Any?>("x"))
        assertTrue(ok.isSuccessful)
        assertNull(ok.result)
        val e = PaymentMappingHelper.DEFAULT.then(Tasks.forException<Any?>(IllegalStateException("no network"))).exception
        // A failure comes back as a PlatformException with code INTERNAL_ERROR and the cause's
        // message.
        assertEquals("INTERNAL_ERROR: no network", (e as PlatformException).let { "${it.code}: ${it.message}" })
    }

    @Test
    fun poolEnginesTestsReplyAndRethrow() {
        // 100 gives 4096, 8192 stays 8192, and 2000000 gives 1048576.
        assertEquals(listOf(4096, 8192, 1048576), listOf(100, 8192, 2000000).map { PaymentMappingHelper.createBufferPool(it).bufferSize })
        assertTrue(PaymentMappingHelper(18).getInstance("RSA", null) is KeyFactory)
        assertTrue(PaymentMappingHelper(1).getInstance("SHA256withRSA", null) is Signature)
        assertEquals(
            listOf(true, false, true),
            listOf(PaymentMappingHelper(6).test(LegacyRecord()), PaymentMappingHelper(7).test(false), PaymentMappingHelper(1).test(FlagHolder(true))),
        )
        val answers = ArrayList<Any?>()
        PaymentMappingHelper(1).onMethodCall(null, object : MethodResultSink() {
            override fun success(result: Any?) { answers += result }
        })
        // A null call is answered once, with success(null).
        assertEquals(listOf<Any?>(null), answers)
        val thrown = WrappedThrowable(null)
        // The very same throwable object must come out, not a wrapper around it.
        assertSame(thrown, assertThrows(WrappedThrowable::class.java) { PaymentMappingHelper(1).rethrowSilently(thrown) })
    }
}
