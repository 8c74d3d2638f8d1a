package netclient

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import sdk.ObjectFactory

object NetworkClientProvider {
    /**
     * The setting that sends every request to another backend (scheme, host and port), keeping
     * its path and query; unset, requests go where the code says.
     */
    @Volatile
    var backendUrl: String? = null

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val target = backendUrl?.toHttpUrl()
            val request = chain.request()
            chain.proceed(
                if (target == null) request
                else request.newBuilder().url(
                    request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
                ).build()
            )
        }.build()
    }

    fun getClient(objectFactory: ObjectFactory): OkHttpClient = client

    fun create(objectFactory: ObjectFactory): OkHttpClient = client
}
