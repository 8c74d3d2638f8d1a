// Stand-in for Firestore's batch of pending writes: the contents set for each document path.
package mutation

class MutationBatch(@JvmField val batchId: Int) {
    @JvmField val writes = LinkedHashMap<String, String?>()

    fun keys(): Set<String> = writes.keys
}
