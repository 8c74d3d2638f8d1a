// Stand-in for Firestore's online state tracker (also named remote.ConnectivityTracker): state 1 is
// unknown, 3 offline; timer is the pending online state timeout.
package remote

import logging.Logger

class OnlineStateTracker {
    @JvmField var state = 0
    @JvmField var timer: Any? = null

    fun logMessage(message: String) = Logger.log(2, "OnlineStateTracker", "%s", message)

    fun setState(newState: Int) {
        state = newState
    }

    fun updateState(newState: Int) = setState(newState)
}
