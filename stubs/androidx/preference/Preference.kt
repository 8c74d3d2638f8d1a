// Stand-in for AndroidX Preference's Preference and ListPreference (not served here): a preference
// knows its context.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class ListPreference(context: Context) : Preference(context)
