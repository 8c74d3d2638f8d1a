package sdk

import app.sdk.core.getAppFactory
import environment.Environment

object SdkConfig {
    fun getObjectFactory(): ObjectFactory = getAppFactory()

    fun getEnvironment(objectFactory: ObjectFactory): Environment = app.sdk.core.getEnvironment(objectFactory)

    /** Whether the host set the shared value "usesOBearerToken": its tokens then go out as O-Bearer. */
    fun usesOBearerToken(objectFactory: ObjectFactory): Boolean =
        objectFactory.getData("usesOBearerToken") == true
}
