// Stand-in for Firestore's callback executors (name as the code uses it): DEFAULT runs user callbacks
// on the main thread.
package util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object CallbackExecutors {
    val DEFAULT = Executor { Handler(Looper.getMainLooper()).post(it) }
}
