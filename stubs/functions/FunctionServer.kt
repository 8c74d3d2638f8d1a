// Stand-in for a deployed streaming Cloud Function: a loopback HTTP server that answers a call
// {"data": [items]} with server-sent events, each item as a message and then the item count as the
// result. Point the Functions client's emulator origin at [origin].
package functions

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class FunctionServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val origin = "http://${server.address.hostString}:${server.address.port}"
    /** Each call as it came: path and body. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        requests += exchange.requestURI.path to body
        val items = JSONObject(body).optJSONArray("data") ?: JSONArray()
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.writer().use { out ->
            for (i in 0 until items.length()) out.write("data: ${JSONObject().put("message", items.get(i))}\n\n")
            out.write("data: ${JSONObject().put("result", items.length())}\n\n")
        }
    }

    override fun close() = server.stop(0)
}
