// Stand-in for Firestore's assertions (names as the code uses them; also util.Support).
package assertions

object Invariants {
    fun check(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun checkState(message: String, condition: Boolean) = check(message, condition)
}
