// Stand-in for a library's predicate interface (obfuscated as condition.Condition).
package condition

interface Condition {
    fun test(cache: Any?): Boolean
}
