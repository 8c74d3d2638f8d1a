// Stand-ins for Firestore's online state tracker and its write and watch streams (names as the code
// uses them; both streams are one class here), with only the state a credential change touches.
package remote

typealias ConnectivityTracker = OnlineStateTracker

class WriteChannel {
    var open = false
    var backoffInhibited = false

    fun inhibitBackoff() {
        backoffInhibited = true
    }
}

typealias WatchChannel = WriteChannel
