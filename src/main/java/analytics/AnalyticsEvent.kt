package analytics

import model.JsonModel
import org.json.JSONObject

/** An SDK event: its "eventName" and the "eventData" fields that go to the ingestion API. */
class AnalyticsEvent : JsonModel() {
    init {
        jsonObject.put("eventData", JSONObject())
    }

    /** The event's top level, beside its eventData. */
    val header: JSONObject get() = jsonObject

    /** eventName stays at the top level; every other field is event data. */
    override fun put(value: Any?, key: String) {
        if (key == "eventName") super.put(value, key) else putEventData(value, key)
    }

    fun addString(value: String, key: String) = put(value, key)

    fun addValue(value: Any, key: String) = putEventData(value, key)

    fun setParam(value: Any?, key: String) = putEventData(value, key)

    fun putEventData(value: Any?, key: String) {
        (get("eventData") as JSONObject).put(key, value)
    }
}
