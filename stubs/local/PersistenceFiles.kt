// Stand-in for Firestore's persistence files (name as the code uses it): clearPersistence deletes an
// instance's database file and its journals.
package local

import android.content.Context
import java.io.File
import store.StoreErrorCode
import store.StoreException

object PersistenceFiles {
    fun clearPersistence(context: Context, databaseId: String, persistenceKey: String) {
        val db = context.getDatabasePath("firestore.$persistenceKey.$databaseId")
        for (file in listOf(db, File("$db-journal"), File("$db-wal"))) {
            if (file.exists() && !file.delete()) {
                throw StoreException("Failed to clear persistence: $file", StoreErrorCode.UNKNOWN)
            }
        }
    }
}
