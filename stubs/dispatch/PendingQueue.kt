// Stand-in for a dispatcher's queue of pending actions; while blocker is set nothing is drained.
package dispatch

class PendingQueue {
    @JvmField val pending = ArrayList<Any?>()
    @JvmField var blocker: Any? = null
}
