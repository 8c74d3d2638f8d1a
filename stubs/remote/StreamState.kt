// Stand-in for the states of a Firestore stream.
package remote

enum class StreamState { Initial, Open, Healthy }
