// Stand-in for Firestore's data migrations: the persistence they run in.
package migrations

class Migrator(@JvmField val persistence: Any?)
