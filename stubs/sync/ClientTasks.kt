// Stand-ins for Firestore client work put on its task queue (names as the code uses them).
package sync

import core.StoreClient
import java.util.concurrent.Executor
import store.SyncEventListener

/** Kind 1 enables the client's network, kind 2 disables it. */
class ClientTask(private val client: StoreClient, private val kind: Int) : Runnable {
    override fun run() {
        val store = (client.syncEngine as SyncCoordinator).networkStore
        if (kind == 1) {
            store.enableNetwork()
        } else {
            store.networkEnabled = false
            store.disableNetworkInternal()
        }
    }
}

/** Kind 2 adds a snapshots-in-sync listener to the sync engine; another kind removes it. */
class ClientListenerTask(private val kind: Int, private val client: StoreClient, private val listener: QueuedEventListener) :
    Runnable {
    override fun run() {
        val listeners = (client.syncEngine as SyncCoordinator).syncListeners
        if (kind == 2) listeners.add(listener) else listeners.remove(listener)
    }
}

/** Hands each event to [listener] on [executor], unless muted by then. */
class QueuedEventListener(private val executor: Executor, private val listener: SyncEventListener) {
    @Volatile
    private var muted = false

    fun mute() {
        muted = true
    }

    fun onEvent(value: Any?) = executor.execute { if (!muted) listener.onEvent(value) }
}
