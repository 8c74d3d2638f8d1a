package model

import app.sdk.core.ComponentContainer
import org.json.JSONException
import org.json.JSONObject

/** A model kept as a JSON object; setters take the value first and the key second. */
open class JsonModel {
    var jsonObject = JSONObject()

    fun get(key: String): Any? = jsonObject.opt(key)?.takeIf { it != JSONObject.NULL }

    open fun put(value: Any?, key: String) {
        jsonObject.put(key, value)
    }

    fun toJsonString(): String = jsonObject.toString()

    companion object {
        /** A model of [cls] from the container holding [json], or null when it is not a JSON object. */
        @JvmStatic
        fun <T : JsonModel> fromJsonString(json: String?, objectFactory: ComponentContainer, cls: Class<T>): T? {
            val parsed = try {
                JSONObject(json ?: return null)
            } catch (e: JSONException) {
                return null
            }
            return objectFactory.get(cls).also { it.jsonObject = parsed }
        }
    }
}
