// Stand-in for the provider interface of Firebase components (name as the code uses it).
package inject

fun interface Provider {
    fun get(): Any?
}
