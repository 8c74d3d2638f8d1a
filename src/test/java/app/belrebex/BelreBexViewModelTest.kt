/*
 * Drives BelreBexViewModel against a local PaymentBackend and checks three things: the PgState it
 * posts, the HTTP request it sends, and the analytics events it stores in PreferenceStore. The
 * fields publish this test's container as appFactory and the backend's url as
 * NetworkClientProvider.backendUrl while the test object is built. tearDown puts those globals and
 * the two ComponentContainer flags back to null, so no test inherits another's setup. vm builds
 * the view model from a Bundle holding the request, the target app package and an SDKContext.
 * result then spins the main looper until resultLiveData holds a value.
 */
package app.belrebex

import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import api.ApiResponse
import app.sdk.core.ComponentContainer
import app.sdk.core.appFactory
import backend.PaymentBackend
import card.CardPayload
import env.EnvironmentType
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import model.SDKContext
import netclient.NetworkClientProvider
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pgstate.*
import prefs.PreferenceStore
import request.B2bPgV2RequestInternal
import storage.PreferencesStore

@RunWith(RobolectricTestRunner::class)
class BelreBexViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new container per test instance, also published as appFactory; tearDown sets appFactory
     * back to null.
     */
    private val container = ComponentContainer(app).also { appFactory = it }
    /**
     * The url is published before any view model exists, so every call built in these tests goes
     * to this local server unless a test swaps backendUrl.
     */
    private val backend = PaymentBackend().also { NetworkClientProvider.backendUrl = it.url }

    @After
    fun tearDown() {
        backend.close()
        NetworkClientProvider.backendUrl = null
        appFactory = null
        // payCallReachesBackendAndItsIntentComesBack sets both flags; clearing them keeps the
        // stage environment and O-Bearer authorization out of later tests, which expect a plain
        // Bearer call.
        ComponentContainer.set(null, "merchantSdkEnv")
        ComponentContainer.set(null, "usesOBearerToken")
    }

    /**
     * The openIntentWithApp package comes back as the second field of the expected PgIntent. mode
     * is any string, so tests pass text that is not JSON to reach the error path.
     */
    private fun vm(mode: String? = """{"type":"UPI_INTENT","amount":100}""", flow: String = "PAY_PAGE") =
        BelreBexViewModel(container, Bundle().apply {
            putSerializable("request", B2bPgV2RequestInternal("tok", flow, mode))
            putString("openIntentWithApp", "com.upi.app")
            putParcelable("sdk_context", SDKContext())
        })

    /** Idles the main looper until the view model has posted its result (the call runs on IO). */
    private fun BelreBexViewModel.result(): PgState {
        // Waits up to 15 s. Each pass idles the main looper so posted LiveData updates apply, then
        // sleeps 5 ms so the IO work can go on.
        val end = System.currentTimeMillis() + 15000
        while (resultLiveData.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last idle applies updates posted along with the result, such as loadingLiveData
        // turning false. The !! fails the test if nothing arrived before the deadline.
        shadowOf(Looper.getMainLooper()).idle()
        return resultLiveData.value!!.state
    }

    private fun storedEvents() = container.get(PreferenceStore::class.java).preferences()
        .getString("1bca992e", "")!!.split("@%#").map { JSONObject(it) }

    /**
     * Formats one recorded request as method, path and Authorization value, e.g. "POST
     * /apis/pg/payments/v2/sdk/pay Bearer tok", so one assertEquals checks all three.
     */
    private fun PaymentBackend.sent(i: Int = 0) = requests[i].run { "$method $path $authorization" }

    @Test
    fun payCallReachesBackendAndItsIntentComesBack() {
        // With both flags set, the call is expected on the b2b-pg checkout path with an O-Bearer
        // token, unlike the Bearer call in failedCallsPostErrors.
        ComponentContainer.set(EnvironmentType.STAGE, "merchantSdkEnv")
        ComponentContainer.set(true, "usesOBearerToken")
        // A value put into the container's SDKContext is expected under the request body's
        // sdkContext.
        container.get(SDKContext::class.java).put("android", "platform")
        // A null response with false makes the view model call the backend itself.
        val vm = vm().apply { startPaymentApiCall(null, false) }
        assertEquals(PgIntent("upi://pay?tr=ORDER1&am=100", "com.upi.app"), vm.result())
        assertEquals("POST /apis/b2b-pg/checkout/v2/sdk/pay O-Bearer tok", backend.sent())
        val body = JSONObject(backend.requests.single().body)
        assertEquals("UPI_INTENT", body.getJSONObject("paymentMode").getString("type"))
        assertEquals("android", body.getJSONObject("sdkContext").getString("platform"))
        // A successful call stores exactly a start event and then a success event.
        assertEquals(listOf("B2B_PG_API_CALL_STARTED", "B2B_PG_API_CALL_SUCCESS"), storedEvents().map { it.getString("eventName") })
    }

    @Test
    fun givenResponseIsHandledInBranchOrderWithoutACall() {
        val vm = vm()
        // Clears the old state first, because result() returns as soon as resultLiveData is
        // non-null and would otherwise hand back the previous answer.
        fun handle(response: String): PgState {
            vm.resultLiveData.value = null
            vm.startPaymentApiCall(response, true)
            return vm.result()
        }
        // The cases follow branch order. A paymentModeType of upi_collect wins even when both urls
        // are set. A non-empty intentUrl gives PgIntent with the bundle's package. An empty
        // intentUrl falls through to redirectUrl, paired with the view model's requestHelper. JSON
        // with neither field, or text that is not JSON, comes back unchanged in PgResponse.
        assertSame(PgUpiCollect, handle("""{"paymentModeType":"upi_collect","intentUrl":"i","redirectUrl":"r"}"""))
        assertEquals(PgIntent("i", "com.upi.app"), handle("""{"intentUrl":"i","redirectUrl":"r"}"""))
        assertEquals(PgRedirect("r", vm.requestHelper), handle("""{"intentUrl":"","redirectUrl":"r"}"""))
        assertEquals(PgResponse("""{"qrData":"q"}"""), handle("""{"qrData":"q"}"""))
        assertEquals(PgResponse("<html>"), handle("<html>"))
        // Every response above was given with true, so none of them reached the backend.
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun failedCallsPostErrors() {
        // A payment mode that does not parse is left out, and the backend refuses the call.
        val refused = vm("not json", "pay_page").apply { startPaymentApiCall(null, false) }
        // The backend's error body is posted unchanged as PgError's text.
        assertEquals(PgError("""{"message":"Unsupported payment mode: null"}"""), refused.result())
        // Without the flags, the pay_page flow goes to the pg payments path with a plain Bearer
        // token.
        assertEquals("POST /apis/pg/payments/v2/sdk/pay Bearer tok", backend.sent())
        // Until a call ends the loader shows isPolling; a call that gets no answer posts its status.
        val pending = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            NetworkClientProvider.backendUrl = backend.url.substringBeforeLast(':') + ":" + silent.localPort
            // This view model is built while backendUrl holds the silent socket's port. That
            // socket is bound to loopback with backlog 1 and never accepts, so the call is left
            // without a reply.
            vm().apply {
                startPaymentApiCall(null, true)
                // One idle applies the loading post; the result is still pending because the IO
                // call is waiting.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(true, loadingLiveData.value)
            }
        }
        // Once use closes the socket, the pending call ends with the -1 status error and loading
        // is set back to false.
        assertEquals(PgError("Something went wrong: -1"), pending.result())
        assertEquals(false, pending.loadingLiveData.value)
        NetworkClientProvider.backendUrl = backend.url
        // Removing the active network makes the next call post the network-unavailable error
        // instead of a backend answer.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(PgError("Network unavailable."), vm("not json").apply { startPaymentApiCall(null, false) }.result())
    }

    @Test
    fun encryptionKeyAndStoredPreferencesKinds() = runBlocking {
        // Built with a view model and 1, invoking the continuation in this coroutine scope fetches
        // the encryption key and returns an ApiResponse.
        val key = PaymentApiContinuation(vm(), 1)(this) as ApiResponse
        assertTrue(JSONObject(key.body).has("encryptionKey"))
        assertEquals("GET /apis/pg/payments/v2/sdk/encryption-key Bearer tok", backend.sent())
        val store = container.get(PreferencesStore::class.java)
        val k = stringPreferencesKey("k")
        // Written through the first container's DataStore, so the read below checks the value
        // across containers.
        store.dataStore.edit { it[k] = "v" }
        // read through a second container, as after the SDK is set up again
        assertEquals(mapOf(Pair(k, "v")), PaymentApiContinuation(ComponentContainer(app).get(PreferencesStore::class.java), 2)(this))
    }

    @Test
    fun cardPayloadIsBuiltFromJsonOnly() {
        val card = BelreBexViewModel.buildCardPayload(
            """{"merchantUserId":"u1","cardDetails":{"cardNumber":"n","cvv":"c","expiry":{"month":"12","year":"2030"}}}""", "k", 2L
        )
        // The constructor order is number, an empty string for a field the JSON lacks, cvv, month,
        // year, user id, then the two trailing arguments in swapped order (2L before "k").
        assertEquals(CardPayload("n", "", "c", "12", "2030", "u1", 2L, "k"), card)
        // Input that is not JSON is never read as a card string; parsing fails with JSONException.
        assertThrows(JSONException::class.java) { BelreBexViewModel.buildCardPayload("card 4111", null, null) }
    }

    @Test
    fun openAppFailureIsStored() {
        // Called on the class with a null failure reason. eventData then has no failureReason key
        // at all.
        BelreBexViewModel.logOpenAppFailure("upi://pay?tr=1", "com.upi.app", null)
        val event = storedEvents().single()
        assertEquals("B2B_PG_OPEN_APP_FOR_INTENT_FAILED", event.getString("eventName"))
        val data = event.getJSONObject("eventData")
        assertEquals("upi://pay?tr=1 com.upi.app", data.getString("intentUri") + " " + data.getString("targetPackageName"))
        assertFalse(data.has("failureReason"))
    }
}
