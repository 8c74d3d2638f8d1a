// Stand-in for Firestore's async queue (name as the code uses it): one daemon thread runs the work in
// the order enqueued; each enqueue gives a task that ends with its work.
package util

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executors

class TaskQueue {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "TaskQueue").apply { isDaemon = true } }

    fun enqueue(work: Runnable): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        executor.execute {
            try {
                work.run()
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun shutdown() = executor.shutdown()
}
