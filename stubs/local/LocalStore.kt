// Stand-in for Firestore's SQLite persistence: keeps its tables in an SQLite database and runs
// the SQL that it is given there.
package local

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import auth.User
import java.util.function.Consumer
import java.util.function.Supplier
import shared.MultiHolder

class LocalStore(@JvmField val db: SQLiteDatabase = SQLiteDatabase.create(null)) {
    init {
        for (table in listOf(
            "data_migrations (migration_name TEXT PRIMARY KEY)",
            "mutation_queues (uid TEXT PRIMARY KEY)",
            "mutations (uid TEXT, batch_id INTEGER, path TEXT, contents TEXT)",
            "remote_documents (path TEXT PRIMARY KEY, contents TEXT)",
            "target_documents (target_id INTEGER, path TEXT)",
            "index_entries (path TEXT PRIMARY KEY)",
            "document_overlays (uid TEXT, path TEXT, largest_batch_id INTEGER, overlay TEXT, PRIMARY KEY (uid, path))",
        )) db.execSQL("CREATE TABLE IF NOT EXISTS $table")
    }

    @JvmField val documentCache = DocumentCache()

    /** Runs [work] in one SQLite transaction and gives its value. */
    fun runTransaction(action: String, work: Supplier<*>): Any? {
        db.beginTransaction()
        try {
            return work.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun query(sql: String, vararg args: Any?) = Query(sql, args.map { it.toString() }.toTypedArray())

    /** Runs a statement and gives the number of rows it changed. */
    fun execute(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        statement.executeUpdateDelete()
    }

    /** No index is kept for a user here; the user stands for it. */
    fun indexManager(user: User): Any? = user

    fun mutationQueue(user: User, indexManager: Any?): Any? = MultiHolder(this, user, indexManager)

    fun overlayCache(user: User) = OverlayCache(user)

    inner class Query(private val sql: String, private val args: Array<String>) {
        fun openCursor(): Cursor = db.rawQuery(sql, args)

        fun forEachRow(consumer: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) consumer.accept(it) }
    }

    inner class DocumentCache {
        /** The contents of each document in [keys], null for one that is not cached. */
        fun getAll(keys: Set<*>): Map<String, String?> = keys.associate { key ->
            key as String to query("SELECT contents FROM remote_documents WHERE path = ?", key).openCursor()
                .use { if (it.moveToNext()) it.getString(0) else null }
        }
    }

    inner class OverlayCache(private val user: User) {
        fun save(path: String, largestBatchId: Int, overlay: String?) {
            execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?, ?)", user.uid, path, largestBatchId, overlay)
        }
    }
}
