// Stand-in for Firestore's base stream: its state, backoff, queue and pending health check.
package remote

import async.AsyncQueue

class AbstractStream(@JvmField val queue: AsyncQueue) {
    @JvmField var state = StreamState.Initial
    @JvmField val backoff = Backoff()
    @JvmField var healthCheck: Any? = null

    /** The reconnect backoff; nothing here waits on its delay, so reset has nothing to clear. */
    class Backoff {
        fun reset() {}
    }

    companion object {
        @JvmField val healthCheckDelay = 10_000L
    }
}
