// Stand-in for Firebase's limited-concurrency executor (name as the code uses it): queued work runs on
// delegate while permits last; each slot gives its permit back and schedules the next.
package concurrent

import app.firebase.TaskRunnable
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore

class LimitedExecutor(val permits: Semaphore, private val delegate: Executor) : Executor {
    val queue = LinkedBlockingQueue<Runnable>()

    override fun execute(command: Runnable) {
        queue.offer(command)
        scheduleNext()
    }

    fun scheduleNext() {
        while (permits.tryAcquire()) {
            val next = queue.poll() ?: return permits.release()
            delegate.execute(TaskRunnable(6, this, next))
        }
    }
}
