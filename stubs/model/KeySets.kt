// Stand-in for Firestore's document key sets (names as the code uses them): immutable; insert gives
// a new set.
package model

object KeySets {
    val EMPTY_SET = KeySet(emptySet())

    class KeySet(val keys: Set<Any?>) {
        fun insert(key: Any?) = KeySet(keys + key)
    }
}
