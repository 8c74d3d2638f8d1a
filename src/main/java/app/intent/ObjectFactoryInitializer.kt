package app.intent

import app.sdk.core.AnalyticsTracker
import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

class ObjectFactoryInitializer :  ObjectFactoryInitializationStrategy {
    override fun a(container: ComponentContainer, data: BundleData) {
        // Retrieve the tracker from the container
        val tracker = container.get(AnalyticsTracker::class.java) as AnalyticsTracker
    }


    fun logMessage(type: String, data: String) {
        val message = "msg : $data"
    }
    /**
     * This overload always returns true and takes no input.
     */
    override fun a(): Boolean {
        return true;
    }

}
