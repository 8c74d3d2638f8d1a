package api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.NativeLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The SDK's HTTP calls; a call that gets no answer gives status -1 and no body. */
object ApiClient {
    suspend fun get(client: OkHttpClient, url: String, headers: Map<String, String> = emptyMap()): ApiResponse =
        call(client, Request.Builder().url(url).get(), headers)

    suspend fun post(client: OkHttpClient, url: String, body: String, headers: Map<String, String>): ApiResponse =
        call(client, Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())), headers)

    private suspend fun call(client: OkHttpClient, builder: Request.Builder, headers: Map<String, String>) =
        withContext(Dispatchers.IO) {
            headers.forEach { (name, value) -> builder.header(name, value) }
            val request = builder.build()
            try {
                client.newCall(request).execute().use {
                    val text = it.body?.string() ?: ""
                    // An error without a body has none, so callers can say what went wrong instead.
                    ApiResponse(it.isSuccessful, if (it.isSuccessful || text.isNotEmpty()) text else null, it.code)
                }
            } catch (e: IOException) {
                NativeLogger.log(e, "ApiClient", "no answer from ${request.url}")
                ApiResponse(false, null, -1)
            }
        }
}
