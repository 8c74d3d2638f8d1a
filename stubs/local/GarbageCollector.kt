// Stand-in for Firestore's LRU garbage collector: removes the cached documents that no target
// and no pending write holds.
package local

class GarbageCollector {
    fun collect(store: DocumentStore) {
        store.persistence.execute(
            "DELETE FROM remote_documents WHERE path NOT IN (SELECT path FROM target_documents) AND path NOT IN (SELECT path FROM mutations)"
        )
    }

    companion object {
        @JvmField val initialDelay = 300_000L
    }
}
