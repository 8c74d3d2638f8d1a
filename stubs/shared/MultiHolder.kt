// Stand-in for a holder of three values: a transaction's remote client holder, update function
// and async queue; or, as a user's mutation queue, its LocalStore, User and index manager.
package shared

import auth.User
import local.LocalStore
import mutation.MutationBatch

class MultiHolder(@JvmField val source: Any?, @JvmField val function: Any?, @JvmField val queue: Any?) {
    /** The user's pending batches in batch order. */
    fun allBatches(): Any? {
        val batches = LinkedHashMap<Int, MutationBatch>()
        (source as LocalStore).query(
            "SELECT batch_id, path, contents FROM mutations WHERE uid = ? ORDER BY batch_id", (function as User).uid
        ).forEachRow { row ->
            batches.getOrPut(row.getInt(0)) { MutationBatch(row.getInt(0)) }.writes[row.getString(1)] = row.getString(2)
        }
        return ArrayList(batches.values)
    }
}
