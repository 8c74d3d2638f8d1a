// Stand-in for Firestore's backend datastore: keeps the writes committed to it.
package remote

class RemoteService {
    @JvmField val committed = ArrayList<Any?>()
}
