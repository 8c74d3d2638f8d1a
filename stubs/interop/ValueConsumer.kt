// Stand-in for Firebase's consumer interface (name as the code uses it).
package interop

fun interface ValueConsumer {
    fun accept(value: Any?)
}
