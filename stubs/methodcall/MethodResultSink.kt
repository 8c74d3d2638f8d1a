// Stand-in for a Flutter method result (name as the code uses it): delegate is the result it wraps;
// reply keeps the answer sent to Dart.
package methodcall

class MethodResultSink(val delegate: Any? = null) {
    var reply: Any? = null
        private set

    fun success(result: Any?) {
        reply = result
    }
}
