// Stand-in for a Firestore stream's timer job; kind 1 is the health check: a stream still open
// when it fires is healthy.
package remote

class StreamRunnable(@JvmField val stream: AbstractStream, @JvmField val kind: Int) : Runnable {
    override fun run() {
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}
