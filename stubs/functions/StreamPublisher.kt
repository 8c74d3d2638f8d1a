// Stand-ins for a Cloud Functions streaming call (names as the code uses them): its HTTP call, its
// subscribers with their subscriptions, and the messages and the end that the server side feeds
// with emit and complete.
package functions

import okhttp3.Call
import streaming.StreamSubscriber

enum class FunctionsErrorCode { CANCELLED }

class FunctionsStreamException(message: String, val code: FunctionsErrorCode, val details: Any?) : Exception(message)

class StreamPublisher(val call: Call?, val data: Any?) {
    val subscribers = ArrayList<Pair<StreamSubscriber, Subscription>>()

    class Subscription(val publisher: StreamPublisher, val subscriber: StreamSubscriber)

    @Synchronized
    fun subscribe(subscriber: StreamSubscriber) {
        val subscription = Subscription(this, subscriber)
        subscriber.subscription = subscription
        subscribers.add(Pair(subscriber, subscription))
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
