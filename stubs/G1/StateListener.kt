// Stand-in for a library interface (obfuscated as G1.StateListener): reads a time.
package G1

interface StateListener {
    fun getTime(): Long
}
