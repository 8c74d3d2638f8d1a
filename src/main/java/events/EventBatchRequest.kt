package events

import sdk.ObjectFactory
import sdk.SdkConfig

/** An events batch sent with the primer [token]; its Authorization header as the pay calls make it. */
class EventBatchRequest(token: String, events: Array<out String>, objectFactory: ObjectFactory) {
    val authorization: String? =
        if (token.isBlank()) null
        else (if (SdkConfig.usesOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + token
}
