// Stand-in for a Cloud Functions callable (name as the code uses it), by function name or URL:
// stream(data) builds the POST of {"data": data} to the function and gives its publisher.
package reference

import functions.CallSettings
import functions.FunctionsClient
import functions.StreamPublisher
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val http = OkHttpClient()

class CallableReference(private val functions: FunctionsClient, private val target: Any, val options: CallSettings) {
    fun stream(data: Any?): StreamPublisher {
        val url = target as? URL ?: functions.urlOf(target as String)
        val body = JSONObject().put("data", JSONObject.wrap(data)).toString().toRequestBody("application/json".toMediaType())
        return StreamPublisher(http.newCall(Request.Builder().url(url).post(body).build()), options)
    }
}
