// Stand-in for AndroidX Preference's Preference and ListPreference: androidx.preference 1.2.1 is
// served, but its classes need its own and appcompat's resources, which this build does not
// compile. A preference knows its context; a list preference, the entry chosen.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class ListPreference(context: Context) : Preference(context) {
    var entry: CharSequence? = null
}
