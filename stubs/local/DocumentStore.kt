// Stand-in for Firestore's LRU reference delegate: the persistence that garbage is collected in.
package local

class DocumentStore(@JvmField val persistence: LocalStore)
