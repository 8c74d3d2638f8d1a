// Stand-in for Firestore's sync engine (name as the code uses it) with its local and remote stores (unnamed there): the
// pending-write waiters by batch id, the current user, the views' documents with their
// snapshots-in-sync listeners, the per-user mutation queues and the network switch.
package sync

import credentials.AccountUser
import java.util.concurrent.CopyOnWriteArrayList
import model.KeySets
import mutation.QueuedBatch
import remote.ConnectivityTracker
import remote.WatchChannel
import remote.WriteChannel

class SyncCoordinator {
    val pendingWriteCallbacks = HashMap<Int, MutableList<Any?>>()
    val localStore = LocalState()
    val networkStore = NetworkStore()
    var currentUser: AccountUser? = AccountUser(null)
    val viewDocuments = HashMap<Any?, Any?>()
    val syncListeners = CopyOnWriteArrayList<QueuedEventListener>()

    /** Puts the changed documents into the views, then gives each sync listener a notice. */
    fun emitNewSnapshots(changes: Any?, remoteEvent: Any?) {
        @Suppress("UNCHECKED_CAST")
        viewDocuments.putAll(changes as Map<Any?, Any?>)
        for (listener in syncListeners) listener.onEvent(null)
    }

    class LocalState {
        /** Mutation queues by user; handleUserChange switches to the user's queue. */
        val queues = HashMap<AccountUser, MutationQueue>()
        var mutationQueue = MutationQueue()
        val persistence = Persistence()
        val localDocuments = Documents()

        /** Parts started so far (see local.LocalStoreTask). */
        val started = ArrayList<Int>()

        fun handleUserChange(user: AccountUser) {
            mutationQueue = queues.getOrPut(user) { MutationQueue() }
        }
    }

    class MutationQueue {
        val batches = ArrayList<QueuedBatch>()

        fun getHighestUnacknowledgedBatchId() = batches.maxOfOrNull { it.batchId } ?: -1

        fun getAllMutationBatches(): List<QueuedBatch> = ArrayList(batches)
    }

    class Persistence {
        fun runTransaction(action: String, work: Runnable) = synchronized(this) { work.run() }
    }

    class Documents {
        val docs = HashMap<Any?, Any?>()

        fun getDocuments(keys: KeySets.KeySet) = keys.keys.associateWith { docs[it] }
    }

    class NetworkStore {
        var networkEnabled = true
        val onlineStateTracker = ConnectivityTracker()
        val writeStream = WriteChannel()
        val watchStream = WatchChannel()

        fun enableNetwork() {
            networkEnabled = true
            writeStream.open = true
            watchStream.open = true
        }

        fun disableNetworkInternal() {
            writeStream.open = false
            watchStream.open = false
        }
    }
}
