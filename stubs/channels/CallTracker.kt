// Stand-in for a tracker of one pending call: its job and the callback waiting for it.
package channels

import state.ResultFlags

class CallTracker(@JvmField var job: Job?, @JvmField var callback: Any?) {
    class Job(@JvmField val flags: Any?) {
        fun complete() {
            (flags as ResultFlags).finished = true
        }
    }
}
