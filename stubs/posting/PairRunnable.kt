// Stand-in for a posted job over two values; kind 19 gives RecreationCallbacks the activity
// token, kind 20 unregisters them from the Application.
package posting

import android.app.Application
import recreate.RecreationCallbacks

class PairRunnable(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?, @JvmField val flag: Boolean) : Runnable {
    override fun run() {
        if (kind == 19) {
            (first as RecreationCallbacks).token = second
        } else {
            (first as Application).unregisterActivityLifecycleCallbacks(second as RecreationCallbacks)
        }
    }
}
