package network

/** The answer of the card, config and events calls; a call that got no answer has no body. */
class NetworkResponse(val isSuccess: Boolean, val body: String?, val responseCode: Int)
