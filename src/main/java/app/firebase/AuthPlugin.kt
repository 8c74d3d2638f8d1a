package app.firebase

import events.StreamListener

/** The Firebase Auth plugin's state between calls: its open event streams and cached credentials. */
class AuthPlugin {
    /** Handlers of the plugin's open event channels, by channel name. */
    val streamHandlers = HashMap<String, StreamListener>()

    /** Cancels every open stream handler and forgets them. */
    fun removeEventListeners() {
        for (handler in streamHandlers.values) handler.onCancel(null)
        streamHandlers.clear()
    }

    companion object {
        /** Credentials of earlier sign-in calls, by their id. */
        val cachedCredentials = HashMap<Int, Any?>()
    }
}
