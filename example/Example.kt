import M2.PaymentMappingHelper
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.preference.ListPreference
import app.belrebex.BelreBexViewModel
import app.firebase.EventStreamHandler
import app.firebase.TaskRunnable
import app.payment.card.CardValidator
import app.sdk.core.AnalyticsTracker
import app.sdk.core.ComponentContainer
import app.sdk.core.EventSyncTask
import app.sdk.core.appFactory
import app.sdk.core.getAppFactory
import app.sdk.core.setFlowId
import backend.PaymentBackend
import card.CardDetails
import com.google.android.gms.tasks.TaskCompletionSource
import env.EnvironmentType
import events.EventEmitter
import events.EventStream
import kotlinx.coroutines.runBlocking
import model.SDKContext
import netclient.NetworkClientProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import paymentapp.PaymentAppProvider
import request.B2bPgV2RequestInternal
import results.ResultValue
import app.task.SwitchRunnable
import toasts.ToastHolder

/** Plays the host app's part once for each job of the SDK and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = PaymentBackend().use { backend ->
        // The host app: its container, its environment and user, the backend and payment app stand-ins.
        val app = RuntimeEnvironment.getApplication()
        // Creating the container sets its companion context and builds an ObjectFactoryInitializer
        // right away, so the application must already exist.
        val container = ComponentContainer(app)
        appFactory = container
        // The value comes first and the key second; RELEASE is the same constant as PRODUCTION.
        ComponentContainer.set(EnvironmentType.RELEASE, "merchantSdkEnv")
        ComponentContainer.set("user-42", "merchantUserId")
        // Each request keeps its path and query but goes to the local backend's scheme, host and
        // port.
        NetworkClientProvider.backendUrl = backend.url
        Robolectric.setupContentProvider(PaymentAppProvider::class.java, "com.valdano.app.sdk.appcomm")
        // Builds one card network: its length as a string, its number pattern and a CVV length of
        // 3.
        fun network(length: Int, pattern: String) =
            JSONObject().put("cardNumberLength", "$length").put("verification", pattern).put("cvvLength", "3")
        // Two 16-digit networks, numbers starting with 4 or with 51 to 55, and a holder name of 2
        // to 40 letters or spaces.
        backend.cardConfig = JSONObject()
            .put("networks", JSONArray().put(network(16, "^4")).put(network(16, "^5[1-5]")))
            .put("cardHolderName", JSONObject().put("verification", "^[A-Za-z ]{2,40}$"))
        // Startup config with validForMs 60000, which is one minute, and event batching with delay
        // 100 ms, timeout 300 ms and batchSize 20.
        backend.sdkStartupConfig = JSONObject().put("validForMs", 60000)
            .put("eventBatching", JSONObject().put("delayMs", 100).put("timeoutMs", 300).put("batchSize", 20))

        // The first two numbers match one network each. The third reuses the second number with
        // expiry 01/2020, so only the expiry differs.
        for (card in listOf(
            CardDetails("4111111111111111", "123", "12", "2031", "Ann Lee"),
            CardDetails("5555555555554444", "123", "12", "2031", "Ann Lee"),
            CardDetails("5555555555554444", "123", "01", "2020", "Ann Lee"),
        )) {
            val valid = runBlocking { CardValidator.cardConfigFetcher.validateCard(card, container) }
            println("card ${card.cardNumber}: valid=$valid ${CardValidator.errorMessage}")
        }

        // Bundle values must be Serializable or Parcelable, and B2bPgV2RequestInternal and
        // SDKContext are.
        val arguments = Bundle().apply {
            putSerializable("request", B2bPgV2RequestInternal("token-1", "PAY_PAGE", """{"type":"UPI_INTENT","amount":250}"""))
            putString("openIntentWithApp", "com.example.upi")
            putParcelable("sdk_context", SDKContext())
        }
        val viewModel = BelreBexViewModel(container, arguments)
        viewModel.startPaymentApiCall(null, false)
        // Waits for the pay result. It idles the Robolectric main looper so posted work runs, and
        // sleeps 10 ms so other threads can progress.
        while (viewModel.resultLiveData.value == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("pay ${backend.requests.last().path}: ${viewModel.resultLiveData.value}")

        runBlocking { EventSyncTask(0).invoke(this) }
        // IntentSDKConfig is cacheable, so this is the container's instance, whose store is the
        // sdk_settings file.
        val settings = container.get(model.IntentSDKConfig::class.java).store.getSharedPreferences()
        // The getters give 0 when a key is missing, so zeros mean nothing was stored; 20 and 300
        // would match the startup config.
        println("config sync: batch size ${settings.getInt("event_batching_batch_size_int", 0)}, timeout ${settings.getLong("event_batching_timeout_ms", 0)} ms")

        setFlowId(container, "flow-2026/12#19")
        val tracker = getAppFactory().resolve(AnalyticsTracker::class.java)
        tracker.track(tracker.createEvent("EXAMPLE_EVENT"))
        runBlocking { EventSyncTask(1).invoke(this) }
        println("events ingested: ${backend.events.map { it.getString("eventName") }}")
        // AnalyticsEvent keeps every field except eventName inside eventData, which is why flowId
        // is read from there.
        println("flow id: ${backend.events.last().getJSONObject("eventData").getString("flowId")}")

        val mappingId = runBlocking { PaymentMappingHelper.DEFAULT.getOrCreateMappingId(container) }
        // The second call shows whether the id stored by the first call comes back.
        println("mapping id: $mappingId, again: ${runBlocking { PaymentMappingHelper.DEFAULT.getOrCreateMappingId(container) }}")
        println("summary: ${CardValidator(0).provideSummary(ListPreference(app))}, with an entry: ${CardValidator(0).provideSummary(ListPreference(app).apply { entry = "Weekly" })}")

        // One stream, one task and one UI runnable of the host's plugin glue.
        val stream = EventStream()
        // The next line expects stream.streamHandler to be set once the handler exists; the !!
        // throws otherwise.
        val handler = EventStreamHandler(stream)
        stream.streamHandler!!.onListen(null, object : EventEmitter {
            override fun success(event: Any?) = println("stream event: $event")
            override fun error(code: String, message: String?, details: Any?) = println("stream error: $code")
        })
        handler.sendEvent("paid", hashMapOf("orderId" to "ORDER1"))
        val source = TaskCompletionSource<Any?>()
        // run() is called directly on this thread, so the task is read right after. Task.result
        // throws if the task has not completed successfully.
        TaskRunnable(20, ResultValue("done"), source).run()
        println("task result: ${(source.task.result as ResultValue).value}")
        SwitchRunnable(ToastHolder(Toast.makeText(app, "Payment started", Toast.LENGTH_SHORT)), 8).run()
        // Gives the text of the latest toast shown under Robolectric, or null if none was shown.
        println("toast shown: ${ShadowToast.getTextOfLatestToast()}")
    }
}
