// Stand-in for AndroidX's ActivityRecreator. It holds no private framework hooks, so below API 28
// recreate() runs plain; from API 28 on, the platform recreate() is used.
package recreate

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

object ActivityRecreator {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val relaunchMethod: Method? = null
    @JvmField val stopHook: Method? = null
    @JvmField val legacyStopHook: Method? = null
    @JvmField val tokenField: Field = Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true }
    @JvmField val threadField: Field = Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true }
}
