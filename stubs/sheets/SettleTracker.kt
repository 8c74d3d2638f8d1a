// Stand-in for Material's side sheet settle tracker: posts the next settle step to the main
// thread, at most one at a time.
package sheets

import android.os.Handler
import android.os.Looper
import app.task.SwitchRunnable

class SettleTracker(@JvmField val behavior: Any?) {
    @JvmField var settlePosted = false
    @JvmField var targetState = 0

    fun continueSettlingTo(state: Int) {
        targetState = state
        if (!settlePosted) {
            Handler(Looper.getMainLooper()).post(SwitchRunnable(this, 7))
            settlePosted = true
        }
    }
}
