// Stand-in for Firestore's signed-in user, known by its uid.
package auth

class User(@JvmField val uid: String)
