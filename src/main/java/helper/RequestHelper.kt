package helper

/** Helps the pay screen open a redirect URL. */
class RequestHelper
