package sdk

import app.sdk.core.getAppFactory
import app.sdk.core.getEnvironment
import environment.EnvironmentType

object SdkUtils {
    fun getObjectFactory(): ObjectFactory = getAppFactory()

    fun getEnvironment(objectFactory: ObjectFactory): EnvironmentType = getEnvironment(objectFactory)
}
