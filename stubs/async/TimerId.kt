// Stand-in for Firestore's ids of the timers of its async queue.
package async

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }
