/*
 * Gives each container a DataStore for the single file datastore/sdk.preferences_pb under the
 * app's files directory, reusing any store already made for that path.
 */
package storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.io.File

/** The SDK's DataStore of preferences: one per file for the process, shared by every container. */
class PreferencesStore : ObjectFactoryInitializationStrategy {
    lateinit var dataStore: DataStore<Preferences>

    override fun initialize(container: ComponentContainer, data: BundleData) {
        val file = File(container.appContext.filesDir, "datastore/sdk.preferences_pb")
        // DataStore allows only one active instance per file in a process. Stores therefore live
        // in a process-wide map keyed by absolute path and guarded by its lock, so a second
        // container gets the same store.
        dataStore = synchronized(stores) {
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }

    override fun isCacheable(): Boolean = true

    private companion object {
        val stores = HashMap<String, DataStore<Preferences>>()
    }
}
