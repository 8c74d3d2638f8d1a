// Stand-in for Firestore's transaction update function: runs on a transaction, gives a Task.
package functions

import requests.TaskRunner

fun interface TaskFunction {
    fun apply(transaction: TaskRunner): Any?
}
