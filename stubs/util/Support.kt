// Stand-in: Firestore's state checks under the other name the code uses.
package util

typealias Support = assertions.Invariants
