/*
 * Queues analytics events as JSON strings joined by a separator inside one preference value, and
 * drains that queue in batches through EventIngester. saveEvent and its aliases append to the
 * queue only when batching and ingestion are both enabled, after addCommonFields stamps ids, the
 * session and a counter. syncEvents loops until a scheduled timeout, calling takeBatch on each
 * pass while the network is up; takeBatch removes the stored value, sends the first batchSize
 * entries and writes the rest back. initialize must run before any other member, because they read
 * objectFactory.
 */
package app.sdk.core

import analytics.AnalyticsConfigProvider
import analytics.AnalyticsEvent
import analytics.ConfigReader
import android.content.Context
import android.net.ConnectivityManager
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import config.AnalyticsManagerConfig
import ingestion.EventIngester
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import logging.NativeLogger
import org.json.JSONObject

class AnalyticsTracker : ObjectFactoryInitializationStrategy {
    companion object {
        /**
         * The same literal is written inline in the concatenations below, so both must change
         * together.
         */
        const val SEPARATOR_EVENTS = "@%#"
        /**
         * Preference key that holds the whole queued-event string.
         */
        const val PREF_KEY_EVENT = "1bca992e"
        /**
         * Shared through the companion; set while a syncEvents loop is active so that a second
         * call returns at once, and cleared on every exit path, including the early return when
         * batching is disabled.
         */
        var syncRunning = false
        /**
         * Stamped on each event by addCommonFields; starts at 0 and grows by one per stamped event
         * across all instances.
         */
        val eventCounter: AtomicLong = AtomicLong()
    }

    override fun initialize(objectFactory: ComponentContainer, bundleData: BundleData) {
        this.objectFactory = objectFactory
    }

    lateinit var objectFactory: ComponentContainer

    override fun isCacheable(): Boolean = true

    suspend fun syncEvents() {
        if (syncRunning) {
            NativeLogger.log(null, "EventIng", "event job is already running, ignoring")
            return
        }
        syncRunning = true
        val analyticsManagerConfig = objectFactory.get(AnalyticsManagerConfig::class.java)
        val executorService = Executors.newSingleThreadScheduledExecutor()
        val provider = this.objectFactory.get(AnalyticsConfigProvider::class.java)
        if (!provider.managerConfig.preferences().getBoolean("event_batching_enabled", true)) {
            NativeLogger.log(null, "EventIng", "event batching not enabled")
            syncRunning = false
            return
        }
        // With the defaults the loop wakes every 15000 ms and the timeout ends it after 600000 ms,
        // so about 40 passes; preferences can change both values.
        val delayMs = provider.managerConfig.preferences()
            .getLong("event_batching_delay_ms", 15000L)
        val period = provider.managerConfig.preferences()
            .getLong("event_batching_timeout_ms", 600000L)
        val batchSize = provider.managerConfig.preferences()
            .getInt("event_batching_batch_size_int", 6)
        // Checked only at the top of each pass, so after the timeout fires the current delay still
        // finishes before the loop ends.
        var run = true
        // stops the sync loop once the timeout has passed
        executorService.schedule(
            Runnable {
                run = false
                executorService.shutdown()
            },
            period,
            TimeUnit.MILLISECONDS
        )
        try {
            while (run) {
                val connectivityManager = objectFactory.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                // With no network, nothing is sent on this pass and the queue stays in preferences
                // for a later one.
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting) {
                    NativeLogger.log(null, "EventIng", "network not available for event ingestion")
                } else {
                    NativeLogger.log(null, "EventIng", "submitting event batch")
                    takeBatch(analyticsManagerConfig, batchSize)
                }
                delay(delayMs)
            }
        } catch (e: Exception) {
            // Any failure, from takeBatch or from delay, ends the whole loop rather than only the
            // current pass.
            NativeLogger.log(e, "EventIng", "caught error in event ingestion")
        } finally {
            NativeLogger.log(null, "EventIng", "event sync can now happen again")
            syncRunning = false
        }
    }

    suspend fun takeBatch(config: AnalyticsManagerConfig, batchSize: Int) {

        val eventsSetString =
            config.preferences().getString(PREF_KEY_EVENT, null)
        if (eventsSetString == null || eventsSetString.isBlank()) {
            NativeLogger.log(null, "EventIng", "no event to sync")
        } else {
            // The stored queue is removed before sending, so events saved in the meantime start a
            // fresh value that the leftovers are appended to below.
            config.preferences().edit().remove(PREF_KEY_EVENT).commit()
            val eventArray = eventsSetString.split(SEPARATOR_EVENTS)
            // Sized to the batch or to the whole queue, whichever is smaller; every slot is
            // overwritten below.
            val eventsToSend = Array<String?>(Math.min(batchSize, eventArray.size)) { "" }
            if (eventArray.size >= batchSize) {
                for (i in 0 until batchSize) {
                    eventsToSend[i] = eventArray[i]
                }
                // events beyond the batch are written back to the preferences
                val eventsToSave = StringBuilder()
                var savedBackCount = 0
                var i = batchSize
                // Copies entries from batchSize up to the second-to-last with trailing separators,
                // then adds the last one without. Example: 8 entries with batchSize 6 sends
                // entries 0-5 and keeps 6 and 7, so savedBackCount is 2; with exactly 6 entries
                // nothing is kept.
                while (i < eventArray.size - 1) {
                    eventsToSave.append(eventArray[i]).append(SEPARATOR_EVENTS)
                    savedBackCount++
                    i++
                }
                if (eventArray.size > batchSize) {
                    eventsToSave.append(eventArray[eventArray.size - 1])
                    savedBackCount++
                }
                NativeLogger.debug(
                    "EventIng",
                    "total events = " + eventArray.size + ", batch made of size = " + eventsToSend.size +
                        ", events getting saved back into pref = " + savedBackCount
                )
                if (eventsToSave.isNotEmpty()) {
                    val updatedEvents = eventsToSave.toString()
                    val pendingEvents: String? =
                        config.preferences().getString(PREF_KEY_EVENT, null)
                    // The leftovers go after any events saved since the removal, so older entries
                    // end up behind newer ones.
                    config.putString(
                        PREF_KEY_EVENT,
                        if (pendingEvents != null) "$pendingEvents@%#$updatedEvents" else updatedEvents
                    )
                }
            } else if (eventArray.isNotEmpty()) {
                // With fewer entries than batchSize, the whole queue is sent and nothing is
                // written back.
                NativeLogger.log(null, "EventIng", "submitting smaller batch of size " + eventArray.size)
                for (i in eventArray.indices) {
                    eventsToSend[i] = eventArray[i]
                }
            }
            // A missing token is sent as an empty string.
            val primerToken = objectFactory.getData("KEY_PRIMER_TOKEN") as String?
            EventIngester.sendEvents(
                objectFactory,
                primerToken ?: "",
                eventsToSend
            )
        }
    }
    /**
     * Takes a fresh event from the container and records the name under the eventName key.
     */
    fun createEvent(eventName: String): AnalyticsEvent {
        val event = objectFactory.get(AnalyticsEvent::class.java)
        event.addString(eventName, "eventName")
        return event
    }

    /**
     * track, send and sendEvent are the same entry point: each only queues the event for a later
     * syncEvents pass, and getEvent likewise just calls createEvent.
     */
    fun track(event: AnalyticsEvent) = saveEvent(event)

    fun send(event: AnalyticsEvent) = saveEvent(event)

    fun getEvent(eventName: String): AnalyticsEvent = createEvent(eventName)

    fun sendEvent(event: AnalyticsEvent) = saveEvent(event)

    /**
     * Each of the four optional ids is copied into the eventData object only when the container
     * holds a value for it; the session id and the counter are always added.
     */
    fun addCommonFields(event: AnalyticsEvent) {
        var value = objectFactory.getData("transactionId")
        if (value != null) {
            ConfigReader.putValue(
                event.get("eventData") as JSONObject,
                event.header,
                "transactionId",
                value
            )
        }
        value = objectFactory.getData("merchantOrderId")
        if (value != null) {
            ConfigReader.putValue(
                event.get("eventData") as JSONObject,
                event.header,
                "merchantOrderId",
                value
            )
        }
        value = objectFactory.getData("merchantUserId")
        if (value != null) {
            ConfigReader.putValue(
                event.get("eventData") as JSONObject,
                event.header,
                "merchantUserId",
                value
            )
        }
        value = objectFactory.getData("flowId")
        if (value != null) {
            ConfigReader.putValue(
                event.get("eventData") as JSONObject,
                event.header,
                "flowId",
                value
            )
        }
        // Dashes are stripped from the session id, and a missing session id becomes an empty
        // string.
        event.addValue(
            objectFactory.sessionId?.replace("-", "") ?: "",
            "sessionId"
        )
        event.addValue(eventCounter.getAndIncrement(), "sdkEventCounter")
    }

    /**
     * Any exception, including an unset objectFactory when initialize was not called, is logged
     * and the event is dropped.
     */
    fun saveEvent(event: AnalyticsEvent) {
        try {
            // The config is read through ComponentContainerProvider here, not through
            // objectFactory as in syncEvents.
            val appFactory = ComponentContainerProvider.get()
            if (isBatchingEnabled) {
                addCommonFields(event)
                val eventJsonString = event.toJsonString()
                NativeLogger.log(null, "EventIng", "new event to save= $eventJsonString")
                val config = appFactory.get(AnalyticsManagerConfig::class.java)
                val pendingEvents =
                    config.preferences().getString(PREF_KEY_EVENT, null)
                // Appends to the existing queue with the separator, or starts a new queue when
                // none is stored.
                config.putString(
                    PREF_KEY_EVENT,
                    if (pendingEvents != null) "$pendingEvents@%#$eventJsonString" else eventJsonString
                )
            }
        } catch (e: Exception) {
            NativeLogger.log(e, "EventIng", "exception while saving event")
        }
    }

    /**
     * events are enabled if both sdk feature and ingestion is enabled
     */
    val isBatchingEnabled: Boolean
        get() {
            val configProvider =
                objectFactory.get(AnalyticsConfigProvider::class.java)
            // Both flags default to true, so a missing preference counts as enabled.
            return configProvider.managerConfig.preferences()
                .getBoolean("event_batching_enabled", true) && configProvider.managerConfig
                .preferences()
                .getBoolean("event_batching_event_ingestion_enabled", true)
        }
}
