package requests

/** A request to the payment app: its id and the JSON it carries. */
open class Request(val requestId: String?) {
    open val payload: String? get() = null
}
