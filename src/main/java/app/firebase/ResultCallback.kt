package app.firebase

/** The answer of one plugin method call, handed in by the Flutter engine. */
interface ResultCallback {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
