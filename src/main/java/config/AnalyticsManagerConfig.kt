/*
 * Gives PreferenceStore the name this config package uses for it.
 */
package config

typealias AnalyticsManagerConfig = prefs.PreferenceStore
