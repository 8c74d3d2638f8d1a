package l

import app.sdk.core.ComponentContainer
import model.JsonModel

/** An answer of the payment app, read as JSON. */
class ConfigResult : JsonModel()

object ConfigReader {
    fun <T : JsonModel> read(json: String?, container: ComponentContainer, cls: Class<T>): T? =
        JsonModel.fromJsonString(json, container, cls)
}
