// Stand-in for a Flutter Firebase plugin's event channels (name as the code uses it):
// removeEventListeners cancels each open stream handler and forgets it.
package channels

import events.StreamListener

open class ChannelPlugin {
    val streamHandlers = HashMap<String, StreamListener>()

    fun removeEventListeners() {
        for (handler in streamHandlers.values) handler.onCancel(null)
        streamHandlers.clear()
    }
}
