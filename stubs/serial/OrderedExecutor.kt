// Stand-in for a serial executor (name as the code uses it): work runs on delegate one at a time in
// order; each slot schedules the next when it ends.
package serial

import app.firebase.TaskRunnable
import java.util.concurrent.Executor

class OrderedExecutor(private val delegate: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        queue.add(TaskRunnable(22, this, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = queue.removeFirstOrNull()
        active?.let(delegate::execute)
    }
}
