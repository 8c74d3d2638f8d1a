// Stand-ins for Firestore's queued writes (names as the code uses them): a batch of mutations under
// its id, each on one document key.
package mutation

class QueuedBatch(val batchId: Int, val mutations: List<QueuedMutation>)

class QueuedMutation(val key: Any?)
