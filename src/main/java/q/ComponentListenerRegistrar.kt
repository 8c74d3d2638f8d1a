package q

import app.sdk.core.ComponentContainer
import org.json.JSONObject
import requests.Request

/** Asks the payment app for the mapping id of the merchant's user. */
class ComponentListenerRegistrar(private val container: ComponentContainer) : Request("MAPPING_ID") {
    override val payload: String
        get() = JSONObject().put("merchantUserId", container.getData("merchantUserId")).toString()
}
