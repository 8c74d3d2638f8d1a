package storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.io.File

/** The SDK's DataStore of preferences, one per container. */
class PreferencesStore : ObjectFactoryInitializationStrategy {
    lateinit var dataStore: DataStore<Preferences>

    override fun a(container: ComponentContainer, data: BundleData) {
        dataStore = PreferenceDataStoreFactory.create {
            File(container.appContext.filesDir, "datastore/sdk.preferences_pb")
        }
    }

    override fun a(): Boolean = true
}
