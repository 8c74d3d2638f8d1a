package prefs

import android.content.Context
import android.content.SharedPreferences
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

/**
 * One preferences file of the SDK. The one the container gives holds the stored events; the
 * settings (IntentSDKConfig.store) and the mapping ids (SharedPrefsComponent) have files of their
 * own. Callers name its getter in several ways.
 */
open class PreferenceStore(private val fileName: String) : ObjectFactoryInitializationStrategy {
    private lateinit var preferences: SharedPreferences

    constructor() : this("sdk_events")

    override fun initialize(container: ComponentContainer, data: BundleData) {
        preferences = container.appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    override fun isCacheable(): Boolean = true

    fun getSharedPreferences(): SharedPreferences = preferences

    fun preferences(): SharedPreferences = preferences

    fun sharedPreferences(): SharedPreferences = preferences

    fun getPreferences(): SharedPreferences = preferences

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun set(key: String, value: String) = putString(key, value)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }
}
