// Stand-in for Firestore's async queue: runs its work and its delayed tasks on one Handler.
package async

import android.os.Handler
import java.util.concurrent.Executor

class AsyncQueue(private val handler: Handler) {
    @JvmField
    val executor = Executor { handler.post(it) }

    /** Runs [task] after [delayMs] milliseconds. */
    fun schedule(timerId: TimerId, delayMs: Long, task: Runnable): DelayedTask {
        handler.postDelayed(task, delayMs)
        return DelayedTask(timerId, delayMs)
    }

    class DelayedTask(@JvmField val timerId: TimerId, @JvmField val delayMs: Long)
}
