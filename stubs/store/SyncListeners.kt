// Stand-ins for Firestore's snapshots-in-sync listener and its registration (names as the code
// uses them): remove() mutes the listener and, unless the client was terminated, takes it off the
// sync engine on the client's queue.
package store

import core.StoreClient
import sync.ClientListenerTask
import sync.QueuedEventListener

class SyncEventListener(private val action: Runnable) {
    fun onEvent(value: Any?) = action.run()
}

class SyncListenerRegistration(private val listener: QueuedEventListener, private val client: StoreClient) {
    fun remove() {
        listener.mute()
        if (!client.terminated) client.asyncQueue.enqueue(ClientListenerTask(3, client, listener))
    }
}
