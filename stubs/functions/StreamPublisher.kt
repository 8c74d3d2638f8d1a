// Stand-ins for a Cloud Functions streaming call (names as the code uses them): its HTTP call, which
// the first subscriber starts, and its subscribers with their subscriptions. The answer's
// server-sent events `data: {"message": m}` go out with emit, `data: {"result": r}` with complete.
package functions

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import streaming.StreamSubscriber

enum class FunctionsErrorCode { CANCELLED, INTERNAL }

class FunctionsStreamException(message: String, val code: FunctionsErrorCode, val details: Any?) : Exception(message)

class StreamPublisher(val call: Call, private val options: CallSettings) : Callback {
    val subscribers = ArrayList<Pair<StreamSubscriber, Subscription>>()

    class Subscription(val publisher: StreamPublisher, val subscriber: StreamSubscriber)

    /** The first subscriber starts the call, with the timeout the options hold by then. */
    @Synchronized
    fun subscribe(subscriber: StreamSubscriber) {
        val subscription = Subscription(this, subscriber)
        subscriber.subscription = subscription
        subscribers.add(Pair(subscriber, subscription))
        if (!call.isExecuted()) {
            call.timeout().timeout(options.timeout, options.timeUnit)
            call.enqueue(this)
        }
    }

    override fun onFailure(call: Call, e: IOException) =
        notifyError(FunctionsStreamException(e.message ?: e.toString(), FunctionsErrorCode.INTERNAL, null))

    override fun onResponse(call: Call, response: Response) = try {
        response.use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            val body = it.body!!.source()
            for (line in generateSequence { body.readUtf8Line() }) {
                if (!line.startsWith("data:")) continue
                val event = JSONObject(line.substring(5))
                if (event.has("message")) emit(event.get("message")) else if (event.has("result")) complete()
            }
        }
    } catch (e: IOException) {
        onFailure(call, e)
    }

    @Synchronized
    fun notifyError(e: FunctionsStreamException) {
        for (s in subscribers) s.first.onError(e)
    }

    @Synchronized
    fun emit(message: Any?) {
        for (s in subscribers) s.first.onNext(message)
    }

    @Synchronized
    fun complete() {
        for (s in subscribers) s.first.onComplete()
        subscribers.clear()
    }
}
