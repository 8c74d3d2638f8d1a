package model

import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import prefs.PreferenceStore

/** Gives the SDK's settings store; the analytics and event callers know it under other names. */
class IntentSDKConfig : ObjectFactoryInitializationStrategy {
    lateinit var store: PreferenceStore

    val managerConfig: PreferenceStore get() = store

    val storage: PreferenceStore get() = store

    override fun a(container: ComponentContainer, data: BundleData) {
        store = container.get(PreferenceStore::class.java)
    }

    override fun a(): Boolean = true
}
