// Stand-in for Firebase Storage's activity lifecycle listener (name as the code uses it): the
// listener cookies that it keeps for activity-scoped listeners.
package lifecycle

import java.util.Collections

class ActivityLifecycleTracker {
    val cookies: MutableSet<Any?> = Collections.synchronizedSet(HashSet())

    fun removeCookie(cookie: Any?) {
        cookies.remove(cookie)
    }

    companion object {
        val instance = ActivityLifecycleTracker()
    }
}
