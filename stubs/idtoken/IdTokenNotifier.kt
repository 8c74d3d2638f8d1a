// Stand-in for Firebase Auth's notice task (name as the code uses it): tells one ID token listener.
package idtoken

import com.google.firebase.auth.FirebaseAuth

class IdTokenNotifier(private val auth: FirebaseAuth, private val listener: FirebaseAuth.IdTokenListener) : Runnable {
    override fun run() = listener.onIdTokenChanged(auth)
}
