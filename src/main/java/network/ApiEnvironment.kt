package network

/** The payment backend's base URL per environment. */
enum class ApiEnvironment(val baseUrl: String) {
    API_PRODUCTION("https://api.valdano.com"),
    SIMULATOR_UAT("https://sandbox.valdano.com"),
    API_STAGE("https://stage.valdano.com"),
    SIMULATOR_STAGE("https://sandbox-stage.valdano.com"),
}
