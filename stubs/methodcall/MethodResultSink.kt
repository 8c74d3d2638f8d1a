// Stand-in: the Flutter engine's method result under the other name the code uses.
package methodcall

typealias MethodResultSink = reply.MethodResultSink
