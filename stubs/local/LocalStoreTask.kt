// Stand-in for a start-up step of Firestore's local store (name as the code uses it): kind 0 starts
// the index manager, 1 the mutation queue; the store notes each kind started.
package local

import sync.SyncCoordinator

class LocalStoreTask(private val store: SyncCoordinator.LocalState, private val kind: Int) : Runnable {
    override fun run() {
        store.started.add(kind)
    }
}
