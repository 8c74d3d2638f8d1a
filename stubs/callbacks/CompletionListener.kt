// Stand-in for Firestore's transaction completion listener (kind 10): once the update
// function's task succeeds, the transaction's writes are committed.
package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import requests.TaskRunner

class CompletionListener(@JvmField val kind: Int, @JvmField val holder: Any?, @JvmField val runner: Any?) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) (runner as TaskRunner).commit()
    }
}
