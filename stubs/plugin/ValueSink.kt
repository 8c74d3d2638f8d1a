// Stand-in for a Flutter event sink: sends values to the Dart side.
package plugin

fun interface ValueSink {
    fun send(value: Any?)
}
