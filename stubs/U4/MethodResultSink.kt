// Stand-in: the Flutter engine's method result under another obfuscated name.
package U4

typealias MethodResultSink = reply.MethodResultSink
