package network

/** The payment backend's base URL per environment. */
enum class ApiEnvironment(val baseUrl: String) {
    API_PRODUCTION("https://api.valdano.com"),
    SIMULATOR_UAT("https://api-preprod.valdano.com"),
    API_STAGE("https://api-stage.valdano.com"),
    SIMULATOR_STAGE("https://api-stage-sandbox.valdano.com"),
}
