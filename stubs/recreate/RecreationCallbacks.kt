// Stand-in for AndroidX's lifecycle callbacks that watch an activity while it is relaunched.
package recreate

import android.app.Activity
import android.app.Application
import android.os.Bundle

class RecreationCallbacks(@JvmField val activity: Activity) : Application.ActivityLifecycleCallbacks {
    @JvmField var token: Any? = null

    /**
     * Empty here, unlike AndroidX, which notes start and destroy of the activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
