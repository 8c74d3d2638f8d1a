package sdk

import app.sdk.core.getAppFactory
import environment.EnvironmentType

object SdkUtils {
    fun getObjectFactory(): ObjectFactory = getAppFactory()

    fun getEnvironment(objectFactory: ObjectFactory): EnvironmentType = app.sdk.core.getEnvironment(objectFactory)
}
