// Stand-in for the Flutter engine's method result that takes an answer (success).
package reply

import methodchannel.MethodResult

interface MethodResultSink : MethodResult {
    fun success(result: Any?)
}
