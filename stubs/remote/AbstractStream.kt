// Stand-in for Firestore's base stream: its state, backoff, queue and pending health check.
package remote

import async.AsyncQueue

class AbstractStream(@JvmField val queue: AsyncQueue) {
    @JvmField var state = StreamState.Initial
    @JvmField val backoff = Backoff()
    @JvmField var healthCheck: Any? = null

    /** The delay before the next reconnect attempt. */
    class Backoff {
        @JvmField var currentDelayMs = 1_000L

        fun reset() {
            currentDelayMs = 0
        }
    }

    companion object {
        @JvmField val healthCheckDelay = 10_000L
    }
}
