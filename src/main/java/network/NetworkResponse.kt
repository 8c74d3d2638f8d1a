package network

/** An HTTP answer: whether it was 2xx, its body, and its status (-1 when none came). */
class NetworkResponse(val isSuccess: Boolean, val body: String, val responseCode: Int) {
    val statusCode: Int get() = responseCode
}
