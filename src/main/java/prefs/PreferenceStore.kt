package prefs

import android.content.Context
import android.content.SharedPreferences
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

/**
 * The SDK's one preferences file: stored events, the event batching and SDK config settings and
 * the mapping ids. Callers name its getter in several ways.
 */
class PreferenceStore : ObjectFactoryInitializationStrategy {
    private lateinit var preferences: SharedPreferences

    override fun a(container: ComponentContainer, data: BundleData) {
        preferences = container.appContext.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE)
    }

    override fun a(): Boolean = true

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
