// Stand-in for the Flutter engine's method result that takes an answer (success), also named
// U4.MethodResultSink and methodcall.MethodResultSink: reply keeps the answer sent to Dart;
// delegate is the result it wraps, if any.
package reply

import methodchannel.MethodResult

open class MethodResultSink(val delegate: Any? = null) : MethodResult {
    var reply: Any? = null
        private set

    open fun success(result: Any?) {
        reply = result
    }
}
