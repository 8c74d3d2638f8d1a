// Stand-in for AndroidX Preference's SummaryProvider (obfuscated as summary.SummaryProvider).
package summary

import androidx.preference.Preference

interface SummaryProvider {
    fun provideSummary(preference: Preference): CharSequence?
}
