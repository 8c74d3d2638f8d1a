// Stand-in for the payment backend (pay API, encryption key, SDK config, card config and the events
// batch API): a loopback HTTP server that answers from what it is sent. Point the network client's
// setting, netclient.NetworkClientProvider.backendUrl, at [url].
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class PaymentBackend : AutoCloseable {
    /** One request as it came: method, path with query, Authorization header and body. */
    data class Received(val method: String, val path: String, val authorization: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val orders = AtomicInteger()
    private val publicKey by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
    }

    val url = "http://${server.address.hostString}:${server.address.port}"
    val requests = CopyOnWriteArrayList<Received>()
    /** Every event of the batches it took. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The SDK startup config it serves; without one the config API fails with 503. */
    @Volatile
    var sdkStartupConfig: JSONObject? = null

    /** The card networks config it serves; without one that API fails with 404. */
    @Volatile
    var cardConfig: JSONObject? = null

    /** The status of its answers to event batches. */
    @Volatile
    var ingestionStatus = 200

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        requests += Received(exchange.requestMethod, exchange.requestURI.toString(), authorization, body)
        val (status, answer) = when {
            path.endsWith("/v2/sdk/pay") -> pay(authorization, body)
            path.endsWith("/v2/sdk/encryption-key") -> if (authorized(authorization)) {
                200 to JSONObject().put("keyVersion", 1)
                    .put("encryptionKey", Base64.getEncoder().encodeToString(publicKey.encoded))
            } else unauthorized()
            path.startsWith("/apis/pg-meta/apis/sdk/v3/merchants/") && path.endsWith("/config") ->
                sdkStartupConfig?.let { config ->
                    200 to JSONObject().put("code", "SUCCESS").put(
                        "data",
                        JSONObject().put("merchantId", path.substringAfter("/merchants/").substringBefore("/")).put("sdkStartupConfig", config),
                    )
                } ?: (503 to JSONObject().put("message", "config unavailable"))
            path == "/web-sdk/v1/cards/config" -> cardConfig?.let { 200 to it }
                ?: (404 to JSONObject().put("message", "no card config"))
            path == "/apis/pg-ingestion/client/v1/events/batch" -> {
                val batch = JSONObject(body).getJSONArray("events")
                if (ingestionStatus in 200..299) for (i in 0 until batch.length()) events += batch.getJSONObject(i)
                ingestionStatus to JSONObject().put("received", batch.length())
            }
            else -> 404 to JSONObject().put("message", "no such path: $path")
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Answers by the payment mode's type: an intent URL, a collect or a redirect URL. */
    private fun pay(authorization: String?, body: String): Pair<Int, JSONObject> {
        if (!authorized(authorization)) return unauthorized()
        val mode = JSONObject(body).optJSONObject("paymentMode")
        val type = mode?.optString("type")
        val order = "ORDER" + orders.incrementAndGet()
        val upiUri = "upi://pay?tr=$order&am=${mode?.optString("amount")}"
        val answer = JSONObject().put("paymentModeType", type).put("orderId", order)
        return when (type) {
            "UPI_INTENT" -> 200 to answer.put("intentUrl", upiUri)
            "UPI_COLLECT" -> 200 to answer
            "CARD", "NET_BANKING" -> 200 to answer.put("redirectUrl", "$url/pay/redirect/$order")
            else -> 400 to JSONObject().put("message", "Unsupported payment mode: $type")
        }
    }

    private fun authorized(authorization: String?) =
        authorization != null && (authorization.startsWith("Bearer ") || authorization.startsWith("O-Bearer ")) &&
            authorization.substringAfter(' ').isNotBlank()

    private fun unauthorized() = 401 to JSONObject().put("message", "Missing or malformed token")

    override fun close() = server.stop(0)
}
