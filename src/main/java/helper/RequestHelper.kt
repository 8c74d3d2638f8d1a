package helper

/** The pay screen's request helper, handed on with a PgRedirect. */
class RequestHelper
