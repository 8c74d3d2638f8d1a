// Stand-in for Firestore's client (name as the code uses it): its task queue and sync engine; once
// terminated it refuses further work.
package core

import sync.SyncCoordinator
import util.TaskQueue

class StoreClient(val asyncQueue: TaskQueue) {
    val syncEngine: SyncCoordinator? = SyncCoordinator()

    @Volatile
    var terminated = false

    fun verifyNotTerminated() = check(!terminated) { "The client has already been terminated" }
}
