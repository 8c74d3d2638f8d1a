// Stand-in: the Flutter engine's method channel types under another obfuscated name; this
// handler is called with nullable arguments.
package u5

typealias MethodCall = methodchannel.MethodCall

typealias MethodResult = methodchannel.MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall?, result: MethodResult?)
}
