/*
 * Passes the container on to CardValidator's sdkConfigSyncer.
 */
package network

import app.payment.card.CardValidator
import app.sdk.core.ComponentContainer

object SdkConfigApi {
    suspend fun syncSdkConfig(objectFactory: ComponentContainer): Any? =
        CardValidator.sdkConfigSyncer.syncSdkConfig(objectFactory)
}
