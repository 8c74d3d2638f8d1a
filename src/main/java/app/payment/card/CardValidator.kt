/*
 * Validates a new card against network rules fetched from a config endpoint, refreshes cached SDK
 * startup settings, and uploads batches of analytics events. The integer passed to the constructor
 * selects behaviour inside the class. validateCard calls syncSdkConfig on a type-2 instance to
 * download the card rules, then hands the parsed networks and the card-holder-name rule to
 * validateCardDetails, which reports its outcome only through the shared companion field
 * errorMessage. For any other type, syncSdkConfig reads an expiry timestamp from shared
 * preferences and calls the network only once that time has passed, then writes new settings and a
 * new expiry back to the same store. sendEvents posts event strings as one batch and, if the post
 * fails, appends them to a delimited string kept in preferences.
 */
package app.payment.card

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import androidx.preference.ListPreference
import androidx.preference.Preference
import card.CardDetails
import client.NetworkClientProvider
import clock.Clock
import com.google.android.gms.common.api.internal.t_2
import common.Logger
import common.VersionProvider
import condition.Condition
import crypto.EngineFactory
import environment.EnvironmentType
import events.EventBatchRequest
import flag.FlagHolder
import http.HttpCalls
import lookup.LookupRequest
import lookup.LookupResult
import methodchannel.MethodCall
import methodchannel.MethodCallHandler
import methodchannel.MethodResult
import model.AnalyticsEvent
import model.EventBatchPayload
import model.IntentSDKConfig
import model.JsonModel
import model.SDKContext
import model.SdkConfigResponse
import network.ApiEnvironment
import network.NetworkResponse
import prefs.PreferenceStore
import reply.MethodResultSink
import resolver.Resolver
import resource.SharedResource
import resource.ThreadFactories
import scroll.ScrollFeedback
import app.sdk.core.AnalyticsTracker
import sdk.ObjectFactory
import sdk.SdkUtils
import status.StatusError
import status.StatusListener
import status.StatusUpdate
import summary.SummaryProvider
import task.Task
import version.VersionSelection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import javax.crypto.KeyAgreement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor's type drives the branches in syncSdkConfig, getInstance and test; the other
 * overrides ignore it.
 */
class CardValidator(@JvmField val type: Int) : Clock, StatusListener, EngineFactory, Resolver, SharedResource,
    SummaryProvider, t_2, Task, Condition, ScrollFeedback, MethodCallHandler {

    companion object {

        /**
         * Result channel for validateCardDetails and validateCard: empty means the last check
         * passed, otherwise it holds the user-facing reason. As a companion field it is shared by
         * every instance and overwritten by each call, so callers read it right after the
         * validation they care about.
         */
        @JvmField
        var errorMessage: String = ""

        @JvmField
        var instance: CardValidator? = null

        /**
         * Type 2 is the value that makes syncSdkConfig fetch card validation rules instead of SDK
         * config, so validateCard must run on this instance or another of type 2.
         */
        @JvmField
        val cardConfigFetcher: CardValidator = CardValidator(2)

        /**
         * With type 19, syncSdkConfig takes the SDK-config path, getInstance returns a
         * MessageDigest and test reads a FlagHolder.
         */
        @JvmField
        val sdkConfigSyncer: CardValidator = CardValidator(19)

        /**
         * Type 20 takes the same default branches as type 19 in syncSdkConfig, getInstance and
         * test.
         */
        @JvmField
        val eventIngester: CardValidator = CardValidator(20)

        /**
         * Runs four checks in order (number, CVV, expiry, holder name) and stops at the first
         * failure, writing its message to errorMessage; nothing is returned. The network chosen by
         * the number check supplies the cvvLength used afterwards.
         */
        @JvmStatic
        fun validateCardDetails(networks: JSONArray, cardDetails: CardDetails, cardHolderName: JSONObject) {
            // Stays null unless some network accepts the number, and the null check below turns
            // that into the card-number error.
            var networkIndex: Int? = null

            for (i in 0 until networks.length()) {
                val network = networks.getJSONObject(i)

                val cardNumber = cardDetails.cardNumber

                Logger.log(null, "NewCardAdditionValidation", "Validating Card Number")
                // optString gives "" for a missing key, and "".toInt() throws
                // NumberFormatException, which reaches validateCard's catch and becomes
                // errorMessage.
                val cardNumberLength = network.optString("cardNumberLength")
                val verificationRegex = network.optString("verification")

                // find() rather than matches(): the configured pattern only has to occur somewhere
                // in the number, so its own anchors decide whether it must cover the whole string.
                val pattern = Pattern.compile(verificationRegex)
                val matcher = pattern.matcher(cardNumber)

                if (cardNumber.length == cardNumberLength.toInt() && matcher.find()) {
                    Logger.log(null, "NewCardAdditionValidation", "Validating Card Number using Luhn Algorithm")
                    var sum = 0
                    var alternate = false

                    // Luhn check from the rightmost digit, doubling every second one; a doubled
                    // value above 9 is reduced by adding its digits (16 becomes 1+6=7). For
                    // 79927398713 the digits contribute 3,2,7,7,9,6,7,4,9,9,7, totalling 70, which
                    // passes.
                    for (j in cardNumber.length - 1 downTo 0) {
                        var n = cardNumber[j] - '0'
                        if (alternate) {
                            n *= 2
                        }
                        sum += n % 10 + n / 10
                        alternate = !alternate
                    }

                    if (sum % 10 == 0) {
                        errorMessage = ""
                        networkIndex = i
                        // Breaking keeps the first matching network, so array order decides whose
                        // cvvLength applies when several networks accept the same number.
                        break
                    }
                }
            }

            if (networkIndex == null) {
                errorMessage = "Invalid Card Number. Please enter a valid card number."
                return
            }

            val network = networks.getJSONObject(networkIndex)

            val cvv = cardDetails.cvv
            val cvvLength = network.optString("cvvLength")

            // CVV validation
            Logger.log(null, "NewCardAdditionValidation", "Validating CVV")
            // The CVV must be 3 or 4 digits and also exactly the network's cvvLength; with
            // cvvLength "3", "1234" passes the pattern but fails the length test.
            val cvvPattern = Pattern.compile("^[0-9]{3,4}$")
            val cvvMatcher = cvvPattern.matcher(cvv)

            if (!cvvMatcher.matches() || cvv.length != cvvLength.toInt()) {
                errorMessage = "Invalid CVV. Please enter a valid CVV."
                return
            }

            val expiryMonth = cardDetails.expiryMonth
            val expiryYear = cardDetails.expiryYear

            // Expiry date validation
            var isValid = true

            Logger.log(null, "NewCardAdditionValidation", "Validating Card Expiry Date")
            // Nested checks: the month must be two characters from 01 to 12, and the year four
            // characters accepted by the pattern below, before the date is compared with today.
            if (expiryMonth.isEmpty() || expiryYear.isEmpty()) {
                isValid = false
            } else if (expiryMonth.length != 2) {
                isValid = false
            } else {
                val monthPattern = Pattern.compile("^(0[1-9]|1[0-2])$")
                val monthMatcher = monthPattern.matcher(expiryMonth)
                if (!monthMatcher.matches()) {
                    isValid = false
                } else if (expiryYear.length != 4) {
                    isValid = false
                } else {
                    // "20" followed by 11–19 or 20–99, so years 2011 through 2099 are accepted.
                    val yearPattern = Pattern.compile("^20((1[1-9])|([2-9][0-9]))$")
                    val yearMatcher = yearPattern.matcher(expiryYear)
                    if (!yearMatcher.matches()) {
                        isValid = false
                    } else {
                        Logger.log(null, "NewCardAdditionValidation", "Checking if expiry date is in the future")
                        try {
                            val expiryMonthInt = expiryMonth.toIntOrNull()
                            val expiryYearInt = expiryYear.toIntOrNull()

                            if (expiryMonthInt == null || expiryYearInt == null || expiryMonthInt !in 1..12) {
                                isValid = false
                            } else {
                                val calendar = Calendar.getInstance()
                                val currentYear = calendar.get(Calendar.YEAR)
                                // Calendar.MONTH is zero-based, so +1 aligns it with the 01–12
                                // input. In month 3 of year Y, expiry 03/Y passes because the card
                                // counts as valid through its month, while 02/Y fails.
                                val currentMonth = calendar.get(Calendar.MONTH) + 1
                                if (expiryYearInt > currentYear || (expiryYearInt == currentYear && expiryMonthInt >= currentMonth)) {
                                    isValid = true
                                } else {
                                    isValid = false
                                }
                            }
                        } catch (e: Exception) {
                            isValid = false
                        }
                    }
                }
            }
            if (!isValid) {
                errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."
                return
            }

            val cardHolderNameStr = cardDetails.cardHolderName
            // The holder-name rule comes from its own object, not from the chosen network.
            // matches() requires the whole name to fit, and a missing verification key gives an
            // empty pattern that accepts only an empty name.
            val cardHolderNameRegex = cardHolderName.optString("verification")

            // Card Holder Name validation
            val cardHolderNamePattern = Pattern.compile(cardHolderNameRegex)
            val cardHolderNameMatcher = cardHolderNamePattern.matcher(cardHolderNameStr)

            if (!cardHolderNameMatcher.matches()) {
                errorMessage = "Invalid Card Holder Name. Please enter a valid card holder name."
                return
            }
        }
    }

    /**
     * Returns true only when errorMessage ends up empty. It must be called on a type-2 instance
     * such as cardConfigFetcher, because other types make syncSdkConfig return Unit and the
     * NetworkResponse cast would throw ClassCastException.
     */
    suspend fun validateCard(cardDetails: CardDetails, objectFactory: ObjectFactory): Boolean {

        val cardValidationDataFetchStatus = syncSdkConfig(objectFactory) as NetworkResponse

        if (cardValidationDataFetchStatus.isSuccess) {
            Logger.log(null, "NewCardAdditionValidation", "Card validation data fetched successfully")
            // Analytics failures are swallowed so that tracking can never change the validation
            // result.
            try {
                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                val eventModel =
                    tracker.createEvent("CARD_VALIDATION_API_SUCCESS")
                tracker.send(eventModel)
            } catch (e: Exception) {

            }
            // card network data is present
            try {

                // A missing "networks" or "cardHolderName" key, malformed JSON, or any exception
                // thrown inside validateCardDetails all land in the catch, which returns false
                // with the exception message.
                val response = JSONObject(cardValidationDataFetchStatus.body)
                val networks = response.getJSONArray("networks")
                val cardHolderName = response.getJSONObject("cardHolderName")
                validateCardDetails(networks, cardDetails, cardHolderName)
                // errorMessage is cleared only when a network matches, and later stages only set
                // it on failure, so an empty value means every stage passed.
                return errorMessage.isEmpty()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Error parsing card validation data"
                return false
            }
        } else {
            val params = mapOf(
                "errorMessage" to cardValidationDataFetchStatus.body.toString()
            )
            try {
                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                val eventModel =
                    tracker.createEvent("CARD_VALIDATION_API_FAILURE")
                for ((key, value) in params) {
                    // putEventData takes the value first and the key second, the same order used
                    // by every call in this class.
                    eventModel.putEventData(value, key)
                }
                tracker.send(eventModel)
            } catch (e: Exception) {

            }
            // failed to get the card validation data
            errorMessage = cardValidationDataFetchStatus.body.toString()

            return false
        }
    }

    /**
     * Type 17 returns a KeyAgreement and every other type a MessageDigest. A null provider uses
     * the default provider lookup, and an unknown algorithm throws NoSuchAlgorithmException.
     */
    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        return when (type) {
            17 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            else -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
        }
    }

    /**
     * Expects the ExecutorService made by create; shutdown lets queued tasks finish but refuses
     * new ones.
     */
    override fun close(instance: Any) {
        (instance as ExecutorService).shutdown()
    }

    /**
     * Selection is 0 when both versions are 0, -1 when local is at least remote, and 1 otherwise:
     * local 5 and remote 3 give -1, local 0 and remote 4 give 1. The remote lookup gets true only
     * when no local version exists.
     */
    fun compareVersions(context: Context?, versions: VersionProvider): VersionSelection {
        return VersionSelection().apply {
            localVersion = versions.getLocalVersion(context)
            remoteVersion = if (localVersion != 0) versions.getRemoteVersion(context, false) else versions.getRemoteVersion(context, true)
            selection = if (localVersion == 0 && remoteVersion == 0) 0 else if (localVersion >= remoteVersion) -1 else 1
        }
    }

    /**
     * Returns the NetworkResponse of the card-config GET for type 2, and Unit on every other path.
     */
    suspend fun syncSdkConfig(objectFactory: ObjectFactory): Any {

        // instances of type 2 fetch the card validation config instead
        if (type == 2) {
            Logger.log(null, "NewCardAdditionValidation", "Fetching card validation data from API")
            try {
                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                val eventModel =
                    tracker.createEvent("CARD_VALIDATION_API_CALLED")
                tracker.send(eventModel)
            } catch (e: Exception) {

            }
            val networkClient = NetworkClientProvider.create(objectFactory)
            return HttpCalls.get(
                networkClient,
                "https://mercury-t2.valdano.com/web-sdk/v1/cards/config"
            )
        }

        val confReader = objectFactory.get(IntentSDKConfig::class.java)

        // A missing expiry reads as 0, so the first call on a fresh install always syncs; later
        // calls return early until the stored time passes.
        if (System.currentTimeMillis() > confReader.store.getSharedPreferences().getLong("sdk_config_valid_till_ms", 0L)) {
            Logger.log(null, "ConfigApi", "sdk config sync is required")

        } else {
            Logger.log(null, "ConfigApi", "Config refresh not required")
            return Unit
        }

        val networkClient = NetworkClientProvider.create(objectFactory)
        // The non-null cast throws if the metadata value is null or is not a String.
        val merchantId = ObjectFactory.readMetaData("com.valdano.android.sdk.MerchantId") as String

        // Unrecognised environments fall back to production. The merchant placeholder is replaced
        // in the path segment before it is appended to the base URL.
        val result = HttpCalls.get(
            networkClient,
            "${when (SdkUtils.getEnvironment(objectFactory)) {
                EnvironmentType.SIMULATOR_UAT -> ApiEnvironment.SIMULATOR_UAT
                EnvironmentType.API_STAGE -> ApiEnvironment.API_STAGE
                EnvironmentType.SIMULATOR_STAGE -> ApiEnvironment.SIMULATOR_STAGE
                else -> ApiEnvironment.API_PRODUCTION
            }.baseUrl}/apis/pg-meta" +
                    "/apis/sdk/v3/merchants/{merchantId}/config".replace(
                "{merchantId}",
                merchantId
            )
        )

        if (result.isSuccess) {
            Logger.log(null, "ConfigApi", "get sdk config success")
            try {
                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                val eventModel =
                    tracker.createEvent("SDK_SYNC_CONFIG_SUCCESS")
                tracker.send(eventModel)
            } catch (e: Exception) {

            }

            val config = JsonModel.fromJsonString(result.body, objectFactory, SdkConfigResponse::class.java)
            if (config != null) {
                // Settings are written only when code is "SUCCESS" and data is present. Otherwise
                // the expiry is left in the past, so the next call syncs again.
                if (config.get("code") as String? == "SUCCESS") {

                    Logger.log(null, "ConfigApi", "updating config")
                    val data = config.get("data") as JSONObject?
                    if (data != null) {
                        try {
                            // Each key is written only if present, so settings missing from the
                            // response keep their earlier stored values.
                            if (data.has("sdkStartupConfig")) {
                                val sdkStartupConfig = data.getJSONObject("sdkStartupConfig")
                                if (sdkStartupConfig.has("eventBatching")) {
                                    val eventBatching =
                                        sdkStartupConfig.getJSONObject("eventBatching")
                                    if (eventBatching.has("enabled")) {
                                        confReader.store.putBoolean(
                                            "event_batching_enabled",
                                            eventBatching.getBoolean("enabled")
                                        )
                                    }
                                    if (eventBatching.has("eventIngestionEnabled")) {
                                        confReader.store.putBoolean(
                                            "event_batching_event_ingestion_enabled",
                                            eventBatching.getBoolean("eventIngestionEnabled")
                                        )
                                    }
                                    if (eventBatching.has("timeoutMs")) {
                                        confReader.store.putLong(
                                            "event_batching_timeout_ms",
                                            eventBatching.getLong("timeoutMs")
                                        )
                                    }
                                    if (eventBatching.has("delayMs")) {
                                        confReader.store.putLong(
                                            "event_batching_delay_ms",
                                            eventBatching.getLong("delayMs")
                                        )
                                    }
                                    if (eventBatching.has("batchSize")) {
                                        val batchSize = eventBatching.getInt("batchSize")
                                        // Written through the SharedPreferences editor directly;
                                        // apply() commits asynchronously, unlike the store helpers
                                        // used for the other keys.
                                        confReader.store.getSharedPreferences().edit()
                                            .putInt("event_batching_batch_size_int", batchSize)
                                            .apply()
                                    }
                                    if (eventBatching.has("localEventSizeLimit")) {
                                        confReader.store.putLong(
                                            "event_local_event_size_limit",
                                            eventBatching.getLong("localEventSizeLimit")
                                        )
                                    }
                                }
                                if (sdkStartupConfig.has("validForMs")) {
                                    val validForMs = sdkStartupConfig.getLong("validForMs")
                                    confReader.store.putLong("sdk_config_valid_for_ms", validForMs)

                                    // With validForMs 3600000 fetched at time T, the expiry
                                    // becomes T+3600000, and calls before then return without
                                    // touching the network.
                                    val validTill =
                                        sdkStartupConfig.getLong("validForMs") + System.currentTimeMillis()

                                    confReader.store.putLong("sdk_config_valid_till_ms", validTill)
                                }

                                if (sdkStartupConfig.has("sdk_config_is_should_show_enabled")) {
                                    confReader.store.putBoolean(
                                        "sdk_config_is_should_show_enabled",
                                        sdkStartupConfig.getBoolean("sdk_config_is_should_show_enabled")
                                    )
                                }

                                if (sdkStartupConfig.has("paymentOptions")) {
                                    val paymentOptions =
                                        sdkStartupConfig.getJSONObject("paymentOptions")
                                    if (paymentOptions.has("enabled")) {
                                        confReader.store.putBoolean(
                                            "payment_options_is_enabled",
                                            paymentOptions.getBoolean("enabled")
                                        )
                                    }
                                    if (paymentOptions.has("timeoutMs")) {
                                        confReader.store.putLong(
                                            "payment_options_api_timeout",
                                            paymentOptions.getLong("timeoutMs")
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A wrong type on any key stops the remaining writes, but keys already
                            // written stay. The error text is sent as an analytics event.
                            val params = HashMap<String, Any?>()
                            params["error"] = e.localizedMessage
                            try {
                                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                                val eventModel =
                                    tracker.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                                for ((key, value) in params) {
                                    eventModel.putEventData(value, key)
                                }
                                tracker.send(eventModel)
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            } else {
                Logger.log(null, "ConfigApi", "not able to parse sdkConfigResponse")
            }

        } else {
            Logger.log(null, "ConfigApi", "get sdk config failed")
            // lastUpdateTimeStr is the stored expiry minus period, read before the write below:
            // the time the expiry was last set.
            val lastUpdateTime = confReader.store.getSharedPreferences().getLong("sdk_config_valid_till_ms", 0L) -
                    confReader.store.getSharedPreferences().getLong("sdk_config_valid_for_ms", 0L)
            // A failure pushes the expiry forward by the last stored period, so retries are spaced
            // one period apart. If no period was ever stored it is 0, the expiry becomes now, and
            // the next call retries at once.
            val lastValidFor =
                confReader.store.getSharedPreferences().getLong("sdk_config_valid_for_ms", 0L)
            val validTill = System.currentTimeMillis() + lastValidFor
            confReader.store.putLong("sdk_config_valid_till_ms", validTill)

            // expiresAtStr is read after the write above, so it reports the newly pushed expiry.
            val params = hashMapOf<String, Any?>(
                "responseCode" to result.responseCode,

                "error" to (if (result.body == null) "" else result.body),

                "currentTimeStr" to Date(System.currentTimeMillis()),

                "expiresAtStr" to Date(confReader.store.getSharedPreferences().getLong("sdk_config_valid_till_ms", 0L)),
                "lastUpdateTimeStr" to Date(lastUpdateTime)
            )

            try {
                val tracker = SdkUtils.getObjectFactory().get(AnalyticsTracker::class.java)
                val eventModel =
                    tracker.createEvent("SDK_SYNC_CONFIG_FAILED")
                for ((key, value) in params) {
                    eventModel.putEventData(value, key)
                }
                tracker.send(eventModel)
            } catch (e: Exception) {

            }
        }

        return Unit
    }

    /**
     * Builds one batch from the event strings plus the SDK context, posts it with the request's
     * authorization, and keeps the raw strings in preferences if the post fails.
     */
    suspend fun sendEvents(objectFactory: ObjectFactory, token: String, events: Array<out String>) {

        val request = EventBatchRequest(token, events, objectFactory)
        val networkClient = NetworkClientProvider.create(objectFactory)

        val baseUrl =
            when (SdkUtils.getEnvironment(objectFactory)) {
                EnvironmentType.SIMULATOR_UAT -> ApiEnvironment.SIMULATOR_UAT
                EnvironmentType.API_STAGE -> ApiEnvironment.API_STAGE
                EnvironmentType.SIMULATOR_STAGE -> ApiEnvironment.SIMULATOR_STAGE
                else -> ApiEnvironment.API_PRODUCTION
            }.baseUrl + "/apis/pg-ingestion"

        val url = "$baseUrl/client/v1/events/batch"

        // Each string is parsed into an AnalyticsEvent. An absent eventName becomes null, and
        // eventData keys are copied except those whose value reads as null.
        val payload = events.map { event ->
            val eventModel = objectFactory.get(AnalyticsEvent::class.java)
            try {
                val json = JSONObject(event)
                eventModel.put(if (!json.isNull("eventName")) json.getString("eventName") else null, "eventName")
                val data: JSONObject? = if (!json.isNull("eventData")) json.getJSONObject("eventData") else null
                if (data != null) {
                    val iterator: Iterator<String> = data.keys()
                    while (iterator.hasNext()) {
                        val nextKey = iterator.next()
                        if (data.opt(nextKey) != null) {
                            eventModel.putEventData(data.opt(nextKey), nextKey)
                        }
                    }
                }
            } catch (e: JSONException) {
                // a malformed event is sent with whatever was read before the error
            }
            eventModel.jsonObject
        }.toString()

        val eventBatchPayload = objectFactory.get(EventBatchPayload::class.java)
        val eventArray: JSONArray? = try {
            JSONArray(payload)
        } catch (e: JSONException) {
            null
        }
        eventBatchPayload.put(eventArray, "events")
        eventBatchPayload.put(objectFactory.get(SDKContext::class.java).jsonObject, "sdkContext")
        // Newlines are stripped so the body goes out as a single line.
        val body = eventBatchPayload.toJsonString().replace("\n", "")

        // A null authorization is sent as an empty header value, not left out.
        val headers = mutableMapOf("Authorization" to (request.authorization ?: ""))

        val result = HttpCalls.post(
            networkClient,
            url,
            body,
            headers
        )

        if (result.isSuccess) {
            Logger.log(null, "EventApi", "events ingested")
        } else {
            Logger.log(null, "EventApi", "Failed to inject event")
            val preferenceStore = objectFactory.get(PreferenceStore::class.java)
            // The failed batch is joined with "@%#" and appended to what is stored: stored "a"
            // plus failed ["b","c"] gives "a@%#b@%#c".
            val failedEvents = events.joinToString("@%#")
            // failed events are appended to the ones already stored
            val storedEvents = preferenceStore.getSharedPreferences().getString(AnalyticsTracker.PREF_KEY_EVENT, null)
            preferenceStore.putString(
                AnalyticsTracker.PREF_KEY_EVENT,
                if (storedEvents != null) "$storedEvents@%#$failedEvents" else failedEvents
            )
        }
    }

    /**
     * Replies success with a null value whatever the incoming call is.
     */
    override fun onMethodCall(
        unused1: MethodCall,
        result: MethodResult
    ) {
        (result as MethodResultSink).success(null)
    }

    override fun onScrollProgress(
        unused1: Int,
        unused2: Int,
        progress: Int,
        unused4: Int
    ) {
    }

    override fun onScrollLimit(
        unused1: Int,
        unused2: Int,
        state: Int,
        unused4: Boolean
    ) {
    }

    override fun run() {
    }

    /**
     * The cached pool reuses idle threads and creates new ones on demand, naming them from the
     * numbered pattern.
     */
    override fun create(): Any {
        return Executors.newCachedThreadPool(ThreadFactories.threadFactory("grpc-okhttp-%d"))
    }

    override fun resolve(
        unused1: LookupRequest,
        unused2: LookupResult,
        unused3: Boolean
    ): LookupResult? {
        return null
    }

    /**
     * Returns the negation of the flag: type 6 expects a Boolean, and any other type a FlagHolder.
     * A true value gives false.
     */
    override fun test(value: Any?): Boolean {
        val flag = when (type) {
            6 -> value as Boolean
            else -> (value as FlagHolder).flag
        }
        return !flag
    }

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so it is unaffected by
     * wall-clock changes.
     */
    override fun getTime(): Long {
        return SystemClock.elapsedRealtime()
    }

    override fun onStatusUpdate(update: StatusUpdate) {
    }

    override fun onStatusError(error: StatusError) {
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        preference as ListPreference
        // Shows the selected entry, falling back to a string resource when the entry is null or
        // empty.
        return if (TextUtils.isEmpty(preference.entry)) preference.context.getString(2131820738) else preference.entry
    }
}
