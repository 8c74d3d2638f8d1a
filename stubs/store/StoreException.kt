// Stand-ins for Firestore's exception and its error codes (names as the code uses them).
package store

enum class StoreErrorCode { CANCELLED, UNKNOWN }

class StoreException(message: String, val code: StoreErrorCode) : Exception(message)
