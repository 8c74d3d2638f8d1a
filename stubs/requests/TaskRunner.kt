// Stand-in for Firestore's transaction: gathers writes and commits them to the RemoteService.
package requests

import remote.RemoteService

class TaskRunner(private val service: RemoteService) {
    @JvmField val writes = ArrayList<Any?>()

    fun commit() {
        service.committed.addAll(writes)
    }
}
