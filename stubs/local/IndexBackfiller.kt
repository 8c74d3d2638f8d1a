// Stand-in for Firestore's index backfiller: writes an index entry for each cached document that
// has none.
package local

class IndexBackfiller(@JvmField val persistence: LocalStore) {
    /** Gives the number of documents written. */
    fun backfill(): Int = persistence.execute(
        "INSERT INTO index_entries (path) SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)"
    )

    companion object {
        @JvmField val backfillDelay = 60_000L
    }
}
