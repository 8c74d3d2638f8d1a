// Stand-ins for Flutter's event channel API (names as the code uses them): the sink that carries
// events to Dart, the stream handler that the engine drives, and the channel holding the handler.
package events

interface EventEmitter {
    fun success(event: Any?)

    fun error(code: String, message: String?, details: Any?)
}

interface StreamListener {
    fun onListen(arguments: Any?, events: EventEmitter)

    fun onCancel(arguments: Any?)
}

class EventStream {
    var streamHandler: StreamListener? = null

    fun setHandler(handler: StreamListener?) {
        streamHandler = handler
    }
}
