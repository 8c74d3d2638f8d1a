// Stand-in for the Flutter engine's method channel types (MethodCallHandler, MethodCall, Result):
// the engine calls onMethodCall with the call and the result to answer.
package methodchannel

class MethodCall

interface MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
