/*
 * Drives one payment-gateway pay call for a screen and turns its outcome into a UI event.
 * startPaymentApiCall either reuses a pay response passed in or runs the pay request on the IO
 * dispatcher through PaymentApiContinuation. Success goes to handlePaymentResponse and failure to
 * postNetworkError. Both post one PgEvent to resultLiveData and then clear loadingLiveData, and
 * postValue lets them do so from the background coroutine. The companion holds static helpers that
 * report a failed app launch to analytics and turn card-details JSON into a CardPayload.
 */
package app.belrebex

import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiResponse
import b2bmodels.B2BPGV2PayResponse
import card.CardPayload
import helper.RequestHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.SdkLogger
import model.JsonModel
import model.SDKContext
import org.json.JSONObject
import pgstate.PgError
import pgstate.PgEvent
import pgstate.PgIntent
import pgstate.PgRedirect
import pgstate.PgResponse
import pgstate.PgUpiCollect
import request.B2bPgV2RequestInternal
import sdk.AnalyticsManager
import sdk.ObjectFactory
import sdk.SdkConfig

class BelreBexViewModel(
    val objectFactory: ObjectFactory,
    arguments: Bundle?
) : ViewModel() {

    var paymentResponse: String? = null
    /**
     * Passed unchanged into PgIntent, or replaced by an empty string when the bundle lacks it.
     */
    val openIntentWithApp = arguments?.getString("openIntentWithApp")
    private val sdkContext: SDKContext? = arguments?.getParcelable("sdk_context")
    val resultLiveData = MutableLiveData<PgEvent>()
    val loadingLiveData = MutableLiveData<Boolean>(false)
    /**
     * A null bundle or a missing "request" entry makes this non-null cast throw, so the view model
     * can only be built with a serialized request present.
     */
    var request = arguments?.getSerializable("request") as B2bPgV2RequestInternal
    val job = SupervisorJob()
    /**
     * Coroutines run under job, so cancelling it in onCleared stops an in-flight pay call;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)
    val requestHelper = RequestHelper()

    override fun onCleared() {
        job.cancel(null)
    }

    fun startPaymentApiCall(paymentResponse: String?, isPolling: Boolean) {
        // The spinner shows only for polling calls; handlePaymentResponse and postNetworkError
        // both reset it to false after posting their event.
        loadingLiveData.postValue(isPolling)
        this.paymentResponse = paymentResponse

        // A non-blank response supplied by the caller is handled directly, with no network
        // request.
        if (!paymentResponse.isNullOrBlank()) {
            SdkLogger.log(null, "PgBaseVm", "PAY API response detected, not making API call")
            handlePaymentResponse(paymentResponse)
            return
        }

        SdkLogger.log(null, "PgBaseVm", "starting PG API call")
        // Analytics failures are swallowed so they cannot stop the payment call.
        try {
            val analyticsManager = SdkConfig.getObjectFactory().get(AnalyticsManager::class.java)
            analyticsManager.sendEvent(analyticsManager.getEvent("B2B_PG_API_CALL_STARTED"))
        } catch (e: Exception) {
        }
        scope.launch(Dispatchers.IO) {
            // Kind 0 builds and posts the pay request; its untyped result is cast to ApiResponse
            // here.
            val response = PaymentApiContinuation(this@BelreBexViewModel, 0)(this) as ApiResponse
            if (response.isSuccess) {
                handlePaymentResponse(response.body)
            } else {
                postNetworkError(response.statusCode, response.body)
            }
        }
    }

    fun handlePaymentResponse(responseString: String) {
        paymentResponse = responseString
        try {
            val analyticsManager = SdkConfig.getObjectFactory().get(AnalyticsManager::class.java)
            analyticsManager.sendEvent(analyticsManager.getEvent("B2B_PG_API_CALL_SUCCESS"))
        } catch (e: Exception) {
        }
        val model = JsonModel.fromJsonString(
            responseString,
            objectFactory,
            B2BPGV2PayResponse::class.java
        )
        // Checks run in order, so a model with paymentModeType "upi_collect" and an intentUrl
        // still yields PgUpiCollect, because the type match ignores case. When neither URL is set,
        // or fromJsonString returns null, the raw string is posted as PgResponse.
        val paymentMode =
            if (model != null) {
                val paymentModeType = model.get("paymentModeType") as String?
                if (paymentModeType?.equals("UPI_COLLECT", ignoreCase = true) == true) PgUpiCollect
                else if (!(model.get("intentUrl") as String?).isNullOrBlank()) {
                    PgIntent(model.get("intentUrl") as String? ?: "", openIntentWithApp ?: "")
                } else if (!(model.get("redirectUrl") as String?).isNullOrBlank()) {
                    PgRedirect(model.get("redirectUrl") as String? ?: "", requestHelper)
                } else {
                    PgResponse(responseString)
                }
            } else {
                PgResponse(responseString)
            }
        resultLiveData.postValue(PgEvent(paymentMode))
        loadingLiveData.postValue(false)
    }

    fun postNetworkError(code: Int, errorMessage: String?) {
        val connectivityManager =
            ObjectFactory.appContext.getSystemService("connectivity") as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val message =
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting) {
                errorMessage ?: "Something went wrong: $code"
            } else {
                "Network unavailable."
            }
        resultLiveData.postValue(PgEvent(PgError(message)))
        loadingLiveData.postValue(false)
    }

    companion object {

        @JvmStatic
        fun logOpenAppFailure(intentUri: String?, targetPackageName: String?, failureReason: String?) {
            val eventDetails = mapOf(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason
            )
            // Lookup or send errors are swallowed, so logging a failed launch never throws to the
            // caller.
            try {
                val analyticsManager = SdkConfig.getObjectFactory().get(AnalyticsManager::class.java)
                val event = analyticsManager.getEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
                for ((key, value) in eventDetails) {
                    event.put(value, key)
                }
                analyticsManager.sendEvent(event)
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun buildCardPayload(
            cardDetailsInput: String,
            base64EncKey: String?,
            keyVersion: Long?,
        ): CardPayload {
            // cardDetails and expiry are read with optString and parsed again, so each may arrive
            // as a nested object or as a JSON string; a missing one yields an empty string and
            // JSONObject throws JSONException.
            val root = JSONObject(cardDetailsInput)
            val cardObject = JSONObject(root.optString("cardDetails"))
            val expiryObject = JSONObject(cardObject.optString("expiry"))
            // Card number and CVV are copied as they appear in the input, with no transformation
            // here; absent leaf fields become empty strings, while keyVersion and base64EncKey
            // pass through and may be null.
            return CardPayload(
                encryptedCardNumber = cardObject.optString("cardNumber"),
                cardHolderName = cardObject.optString("cardHolderName"),
                encryptedCvv = cardObject.optString("cvv"),
                expiryMonth = expiryObject.optString("month"),
                expiryYear = expiryObject.optString("year"),
                merchantUserId = root.optString("merchantUserId"),
                keyVersion = keyVersion,
                base64EncKey = base64EncKey,
            )
        }
    }
}
