// Stand-in for Firestore's result of one garbage collection.
package local

class CollectionResults
