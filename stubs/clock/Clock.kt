// Stand-in for a library's clock interface (obfuscated as clock.Clock): the time it reads.
package clock

interface Clock {
    fun getTime(): Long
}
