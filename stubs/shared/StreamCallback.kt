// Stand-in for the callback of a Firestore stream, holding the stream.
package shared

class StreamCallback(@JvmField val stream: Any?)
