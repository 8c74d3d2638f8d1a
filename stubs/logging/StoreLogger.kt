// Stand-in for Firestore's logger (name as the code uses it): level 1 is debug, 2 warning; messages
// below logLevel are dropped.
package logging

import android.util.Log

object StoreLogger {
    var logLevel = 2

    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level >= logLevel) Log.println(if (level == 1) Log.DEBUG else Log.WARN, "Firestore", "$tag: ${format.format(*args)}")
    }
}
