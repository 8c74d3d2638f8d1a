// Stand-in for a Firestore row reader; kind 1 sets flags[0] when a row names the pending
// BUILD_OVERLAYS migration.
package local

import android.database.Cursor
import java.util.function.Consumer

class EntryReader(@JvmField val flags: Array<Boolean>, @JvmField val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        if (row.getString(0) == "BUILD_OVERLAYS") flags[0] = true
    }
}
