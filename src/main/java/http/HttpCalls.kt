package http

import api.ApiClient
import api.ApiResponse
import network.NetworkResponse
import okhttp3.OkHttpClient

/** The card, config and events calls: [ApiClient]'s calls, answered as a [NetworkResponse]. */
object HttpCalls {
    suspend fun get(client: OkHttpClient, url: String) = ApiClient.get(client, url).toNetworkResponse()

    suspend fun post(client: OkHttpClient, url: String, body: String, headers: Map<String, String>) =
        ApiClient.post(client, url, body, headers).toNetworkResponse()

    private fun ApiResponse.toNetworkResponse() = NetworkResponse(isSuccess, body, responseCode)
}
