// Stand-in for a worker's executor: posts work to the Executor it wraps.
package threading

import java.util.concurrent.Executor

class WorkerExecutor(private val executor: Executor) {
    fun post(task: Runnable) = executor.execute(task)
}
