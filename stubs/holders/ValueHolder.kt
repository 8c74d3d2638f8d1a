// Stand-in for the holder of Firestore's remote client.
package holders

class ValueHolder(@JvmField val client: Any?)
