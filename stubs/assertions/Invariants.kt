// Stand-in for Firestore's assertions (name as the code uses it).
package assertions

object Invariants {
    fun check(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
