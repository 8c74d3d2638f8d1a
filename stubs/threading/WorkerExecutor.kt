// Stand-in for a worker's executor: posts work to the Executor it wraps.
package threading

import executors.TaskExecutor
import java.util.concurrent.Executor

class WorkerExecutor(private val executor: Executor) : TaskExecutor {
    fun post(task: Runnable) = executor.execute(task)
}
