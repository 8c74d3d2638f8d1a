// Stand-in for a Flutter Firestore plugin callback (name as the code uses it): kind 2, a
// snapshots-in-sync notice, sends null to the sink.
package components

import events.EventEmitter

class SinkRunnable(private val sink: EventEmitter, val kind: Int) : Runnable {
    override fun run() = sink.success(null)
}
