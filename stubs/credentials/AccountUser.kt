// Stand-in for Firebase's signed-in user (name as the code uses it): users are equal when their uids
// are; a null uid is no one signed in.
package credentials

data class AccountUser(val uid: String?)
