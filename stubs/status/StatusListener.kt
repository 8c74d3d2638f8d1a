// Stand-in for a library's status callback (obfuscated as status.*): updates and errors.
package status

class StatusUpdate

class StatusError

interface StatusListener {
    fun onStatusUpdate(update: StatusUpdate)

    fun onStatusError(error: StatusError)
}
