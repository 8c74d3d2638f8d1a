package logging

import android.util.Log

/** The SDK's logger: writes to Android's log. */
object NativeLogger {
    @JvmStatic
    fun log(t: Throwable?, tag: String, msg: String) {
        if (t == null) Log.i(tag, msg) else Log.e(tag, msg, t)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
