// Stand-in for an obfuscated helper class of the Flutter Firebase plugins (name a_2, as the code
// calls it): it reports an exception to a method result and trims a trace section name.
package android.support.v4.media.session

import app.firebase.ResultCallback

object a_2 {
    /** Sends [e] to [callback] as the plugin's error answer. */
    @JvmStatic
    fun X(callback: ResultCallback, e: Exception) {
        callback.error("firebase_firestore", e.message, null)
    }

    /** Trace section names may be at most 127 characters long. */
    @JvmStatic
    fun a0(sectionName: String): String =
        if (sectionName.length <= 127) sectionName else sectionName.substring(0, 127)
}
