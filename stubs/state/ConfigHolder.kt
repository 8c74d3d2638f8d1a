// Stand-in for Firestore's garbage collection scheduler: the reference delegate, the collector,
// the queue it runs on, whether it has started and its last scheduled task.
package state

class ConfigHolder(@JvmField val store: Any?, @JvmField val delegate: Any?, @JvmField val queue: Any?) {
    @JvmField var started = false
    @JvmField var scheduledTask: Any? = null
}
