package app.intent

import app.sdk.core.AnalyticsTracker
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

class ObjectFactoryInitializer :  ObjectFactoryInitializationStrategy {
    override fun initialize(container: ComponentContainer, data: BundleData) {
        // Retrieve the tracker from the container
        val tracker = container.get(AnalyticsTracker::class.java)
    }


    fun logMessage(type: String, data: String) {
        val message = "msg : $data"
    }
    /**
     * Always returns true, so the container keeps the one instance it makes.
     */
    override fun isCacheable(): Boolean {
        return true
    }

}
