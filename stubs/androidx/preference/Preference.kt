// Stand-in for AndroidX Preference's Preference and ListPreference (the AAR carries resources
// that the build cannot merge): a preference knows its context.
package androidx.preference

import android.content.Context

open class Preference(val context: Context)

class ListPreference(context: Context) : Preference(context)
