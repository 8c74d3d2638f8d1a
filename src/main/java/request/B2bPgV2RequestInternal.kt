package request

import java.io.Serializable

/** The pay request that the host hands to the pay screen. */
data class B2bPgV2RequestInternal(
    val token: String?,
    val flowType: String?,
    val paymentModeJsonString: String?,
) : Serializable
