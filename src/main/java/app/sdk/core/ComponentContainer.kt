package app.sdk.core

import android.content.Context
import android.content.pm.PackageManager
import app.intent.ObjectFactoryInitializer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.UUID

/**
 * The SDK's object container: creates one instance per class on get/resolve, hands each
 * ObjectFactoryInitializationStrategy the container and its data, and keeps the instances whose
 * isCacheable() asks to be kept. Shared values (environment, flow id, ids of the payment) live in
 * the companion.
 */
class ComponentContainer(context: Context) {
    val appContext: Context = context.applicationContext ?: context
    val sessionId: String? = UUID.randomUUID().toString()
    private val data = BundleData()
    private val instances = HashMap<Class<*>, Any>()

    init {
        Companion.context = appContext
        get(ObjectFactoryInitializer::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(cls: Class<T>): T = synchronized(instances) {
        instances[cls] as T? ?: cls.getDeclaredConstructor().newInstance().also { instance ->
            if (instance is ObjectFactoryInitializationStrategy) {
                instance.initialize(this, data)
                if (instance.isCacheable()) instances[cls] = instance
            }
        }
    }

    fun <T> resolve(cls: Class<T>): T = get(cls)

    fun getData(key: String): Any? = Companion.get(key)

    companion object {
        private val shared = HashMap<String, Any?>()

        /** What a trusted signer gets instead of a mapping id: none. */
        @JvmField
        val DEFAULT_RESULT: Any? = null

        var context: Context? = null

        val appContext: Context
            get() = context!!

        fun get(key: String): Any? = synchronized(shared) { shared[key] }

        fun set(value: Any?, key: String) {
            synchronized(shared) { shared[key] = value }
        }

        /** A meta-data value of the host app's manifest. */
        fun readMetaData(key: String): Any? =
            appContext.packageManager
                .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)
    }
}
