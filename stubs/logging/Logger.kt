// Stand-in: Firestore's logger under the other name the code uses.
package logging

typealias Logger = StoreLogger
