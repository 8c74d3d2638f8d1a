// Stand-in for Firestore's logger: level 1 is debug, higher levels warn; writes to Android's log.
package logging

import android.util.Log

object Logger {
    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        Log.println(if (level <= 1) Log.DEBUG else Log.WARN, tag, String.format(format, *args))
    }
}
