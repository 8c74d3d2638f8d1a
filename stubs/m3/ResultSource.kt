// Stand-in for a library predicate interface (obfuscated as m3.ResultSource).
package m3

interface ResultSource {
    fun test(value: Any?): Boolean
}
