// Stand-in for a value-carrying signal (name as the code uses it).
package signals

class Signal(val value: Any?)
