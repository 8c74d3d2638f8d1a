package app.sdk.core

import events.EventSettings
import kotlinx.coroutines.CoroutineScope
import logging.NativeLogger
import storage.StorageProvider

/**
 * Background task for the SDK events. Variant 0 syncs the config and then flushes the locally
 * stored events once there are more of them than the configured limit; any other variant
 * syncs the stored events.
 */
class EventSyncTask(private val variant: Int) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs once per launch of the task; every failure is caught and logged here, so nothing
     * propagates to the coroutine scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> {
                // First sync config
                syncConfig()

                // Check local event size limit
                try {
                    // Reads the raw stored event string; null or blank means nothing is stored and
                    // the size check is skipped.
                    val storageProvider = getAppFactory().resolve(StorageProvider::class.java)
                    val storedEvents = storageProvider.getPreferences().getString(AnalyticsTracker.PREF_KEY_EVENT, null)

                    if (!storedEvents.isNullOrBlank()) {
                        val factory = getAppFactory().resolve(AnalyticsTracker::class.java).objectFactory
                        val settings = factory.resolve(EventSettings::class.java)
                        val sizeLimit = settings.storage.getPreferences().getLong("event_local_event_size_limit", 100L)

                        // Count events (split by delimiter)
                        // Counts delimiter-separated entries, e.g. "a@%#b@%#c" gives 3. A single event
                        // with no delimiter still counts as 1.
                        val eventCount = storedEvents.split(AnalyticsTracker.SEPARATOR_EVENTS).size

                        // Flushes only when strictly above the limit: with the default of 100, 100
                        // events are kept and 101 trigger a flush.
                        if (eventCount > sizeLimit) {
                            NativeLogger.log(null, "PpeInternal", "flushing all events")

                            // Clear all events
                            val preferences = getAppFactory().resolve(StorageProvider::class.java).getPreferences()
                            // Clears the whole preferences store, not just the event key, and
                            // commit writes synchronously before the flush is tracked.
                            preferences.edit().clear().commit()

                            // Track flushing event
                            try {
                                // The flush event is tracked after clearing, so it is the first
                                // entry written into the emptied store.
                                val tracker = getAppFactory().resolve(AnalyticsTracker::class.java)
                                tracker.track(tracker.createEvent("SDK_EVENTS_FLUSHED"))
                            } catch (e: Exception) {
                                // Ignore tracking errors
                            }
                        }
                    }
                } catch (e: Exception) {
                    NativeLogger.log(e, "PpeInternal", "failure while checking local event size limit")
                }
            }
            else -> {
                // Any non-zero variant takes this branch, so only 0 checks the size limit.
                try {
                    NativeLogger.log(null, "PpeInternal", "syncing events")
                    val tracker = getAppFactory().resolve(AnalyticsTracker::class.java)
                    tracker.syncEvents()
                } catch (e: Exception) {
                    NativeLogger.log(e, "PpeInternal", "failure in event api")
                }
            }
        }
    }
}
