// Stand-in for the Flutter Functions plugin's stream subscriber (name as the code uses it): sends each
// message as {"message": m}, the end as {"done": true} and an error as a firebase_functions error.
package streaming

import events.EventEmitter
import functions.StreamPublisher

class StreamSubscriber(private val emitter: EventEmitter) {
    var subscription: StreamPublisher.Subscription? = null

    fun onNext(message: Any?) = emitter.success(mapOf("message" to message))

    fun onComplete() = emitter.success(mapOf("done" to true))

    fun onError(e: Exception) = emitter.error("firebase_functions", e.message, null)
}
