// Stand-ins for the Flutter Firestore plugin's snapshot listener and payload (names as the code uses
// them): handler is its stream handler, whose eventSink is the emitter of the open stream.
package store

class SnapshotForwarder(val handler: Handler) {
    class Handler {
        var eventSink: Any? = null
    }
}

class SnapshotPayload
