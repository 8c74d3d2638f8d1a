package model

import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import prefs.PreferenceStore

/** Holds the SDK's settings store; the analytics and event callers know it under other names. */
class IntentSDKConfig : ObjectFactoryInitializationStrategy {
    lateinit var store: PreferenceStore

    val managerConfig: PreferenceStore get() = store

    val storage: PreferenceStore get() = store

    override fun initialize(container: ComponentContainer, data: BundleData) {
        store = PreferenceStore("sdk_settings").also { it.initialize(container, data) }
    }

    override fun isCacheable(): Boolean = true
}
