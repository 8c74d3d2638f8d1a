// Stand-in for Firestore's overlay builder: the overlay of a document is the contents that the
// last pending batch sets for it, saved with that batch's id.
package overlays

import local.LocalStore
import mutation.MutationBatch
import shared.MultiHolder

class OverlayBuilder(
    documents: LocalStore.DocumentCache,
    private val queue: Any?,
    private val overlays: LocalStore.OverlayCache,
    indexManager: Any?,
) {
    fun recalculate(docs: Map<String, String?>) {
        val last = HashMap<String, MutationBatch>()
        for (batch in (queue as MultiHolder).allBatches() as List<*>) {
            for (key in (batch as MutationBatch).keys()) if (key in docs) last[key] = batch
        }
        for ((key, batch) in last) overlays.save(key, batch.batchId, batch.writes[key])
    }
}
