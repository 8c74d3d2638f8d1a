/*
 * Builds and runs the pay and encryption-key requests of the payment flow, and reads stored
 * preferences, as suspend bodies selected by an integer kind. Kinds 0 and 1 take the token,
 * request and object factory from a BelreBexViewModel. They add an O-Bearer or Bearer
 * Authorization header and pick the base path by environment before handing off to ApiClient. The
 * result is returned untyped for the caller to cast.
 */
package app.belrebex

import api.ApiClient
import b2bmodels.B2BPGV2PayRequest
import environment.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import logging.SdkLogger
import model.SDKContext
import netclient.NetworkClientProvider
import org.json.JSONObject
import sdk.SdkConfig
import storage.PreferencesStore
import url.UrlBuilder

/**
 * Coroutine body chosen by [kind]: 0 calls the pay API and 1 fetches the encryption key for a
 * [BelreBexViewModel] receiver; any other kind reads the stored preferences of a [PreferencesStore] receiver.
 */
class PaymentApiContinuation(
    private val receiver: Any,
    private val kind: Int
) {

    suspend operator fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                // The cast fails with ClassCastException if kind 0 or 1 is built with a receiver
                // that is not a BelreBexViewModel.
                val viewModel = receiver as BelreBexViewModel
                val objectFactory = viewModel.objectFactory
                val request = viewModel.request
                val sdkContext = objectFactory.get(SDKContext::class.java)
                SdkLogger.log(null, "APIHelperV2", "starting pg payment api call")
                val headers = LinkedHashMap<String, String>()
                headers["Authorization"] =
                    (if (SdkConfig.usesOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + request.token
                val networkClient = NetworkClientProvider.getClient(objectFactory)
                // Only the exact flowType "PAY_PAGE" selects the checkout path. For example,
                // PAY_PAGE in SANDBOX posts to /apis/b2b-pg/checkout/v2/sdk/pay, while any other
                // flow outside the three listed environments posts to
                // /apis/pg/payments/v2/sdk/pay.
                val flowPath = if (request.flowType.equals("PAY_PAGE")) "/checkout" else "/payments"
                val basePath = when (SdkConfig.getEnvironment(objectFactory)) {
                    Environment.STAGE, Environment.UAT, Environment.SANDBOX -> "/apis/b2b-pg"
                    else -> "/apis/pg"
                }
                val url = UrlBuilder.buildUrl(objectFactory, basePath, flowPath + "/v2/sdk/pay")
                val payRequest = objectFactory.get(B2BPGV2PayRequest::class.java)
                try {
                    payRequest.put(JSONObject(request.paymentModeJsonString), "paymentMode")
                } catch (e: Exception) {
                    // an unparsable payment mode is left out of the request
                }
                // The SDK context comes from the object factory, not from the view model's bundle.
                payRequest.put(sdkContext.jsonObject, "sdkContext")
                val body = payRequest.toJsonString()
                return ApiClient.post(networkClient, url, body, headers)
            }
            1 -> {
                val viewModel = receiver as BelreBexViewModel
                val objectFactory = viewModel.objectFactory
                val token = viewModel.request.token
                val headers = LinkedHashMap<String, String>()
                headers["Authorization"] =
                    if (SdkConfig.usesOBearerToken(objectFactory)) "O-Bearer " + token else "Bearer " + token
                val basePath = when (SdkConfig.getEnvironment(objectFactory)) {
                    Environment.STAGE, Environment.UAT, Environment.SANDBOX -> "/apis/b2b-pg"
                    else -> "/apis/pg"
                }
                // The key endpoint always sits under /payments, whatever the request's flow type.
                val url = UrlBuilder.buildUrl(objectFactory, basePath, "/payments/v2/sdk/encryption-key")
                return ApiClient.get(NetworkClientProvider.getClient(objectFactory), url, headers)
            }
            else -> {
                // Only the first emission is read; if the flow completes without one, an empty map
                // is returned.
                val preferences = (receiver as PreferencesStore).dataStore.data.firstOrNull()
                return preferences?.asMap() ?: emptyMap<Any, Any>()
            }
        }
    }
}
