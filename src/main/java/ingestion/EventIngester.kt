/*
 * Forwards a batch to CardValidator's event ingester after dropping null entries, so no null
 * reaches it.
 */
package ingestion

import app.payment.card.CardValidator
import app.sdk.core.ComponentContainer

object EventIngester {
    suspend fun sendEvents(objectFactory: ComponentContainer, token: String, events: Array<String?>) =
        CardValidator.eventIngester.sendEvents(objectFactory, token, events.filterNotNull().toTypedArray())
}
