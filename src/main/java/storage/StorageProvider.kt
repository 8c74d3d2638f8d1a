/*
 * StorageProvider is a local name for PreferenceStore.
 */
package storage

typealias StorageProvider = prefs.PreferenceStore
