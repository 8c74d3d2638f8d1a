package analytics

import org.json.JSONObject

object ConfigReader {
    /** Puts a common field into the event data, unless the event set it itself or at its top level. */
    fun putValue(eventData: JSONObject, header: JSONObject, key: String, value: Any) {
        if (!eventData.has(key) && !header.has(key)) eventData.put(key, value)
    }
}
