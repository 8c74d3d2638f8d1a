// Stand-ins for library interfaces obfuscated into package L3: a value listener and a clock.
package L3

interface ValueListener {
    fun onValueChanged(position: Int, value: Any?)
}

interface ValueProvider {
    fun millis(): Long
}
