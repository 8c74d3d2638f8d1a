package appcomm

import app.sdk.core.ComponentContainer
import config.AppLinks
import kotlinx.coroutines.CoroutineScope
import logging.NativeLogger
import requests.Request

/** Asks the payment app for the answer to [request] and hands it, or null, to [callback]. */
class AppCommTask(
    private val container: ComponentContainer,
    private val request: Request,
    private val callback: (Any?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = try {
            container.appContext.contentResolver
                .call(AppLinks.APP_COMM_URI, request.requestId ?: "", request.payload, null)
                ?.getString("response")
        } catch (e: Exception) {
            NativeLogger.log(e, "AppComm", "payment app did not answer")
            null
        }
        callback(response)
    }
}
