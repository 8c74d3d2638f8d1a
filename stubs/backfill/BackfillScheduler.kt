// Stand-in for Firestore's index backfill scheduler: the backfiller, the queue it runs on and
// the task scheduled last.
package backfill

class BackfillScheduler(@JvmField val backfiller: Any?, @JvmField val queue: Any?) {
    @JvmField var scheduledTask: Any? = null
}
