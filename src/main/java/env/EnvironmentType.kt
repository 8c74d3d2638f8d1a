package env

/**
 * The environment the host runs the SDK in, set as the shared value "merchantSdkEnv". The older
 * names that some callers use stand for the same four environments.
 */
enum class EnvironmentType {
    PRODUCTION,
    SIMULATOR_UAT,
    STAGE,
    SIMULATOR_STAGE;

    companion object {
        @JvmField
        val RELEASE = PRODUCTION

        @JvmField
        val UAT = SIMULATOR_UAT

        @JvmField
        val API_STAGE = STAGE

        @JvmField
        val SANDBOX = SIMULATOR_STAGE
    }
}
