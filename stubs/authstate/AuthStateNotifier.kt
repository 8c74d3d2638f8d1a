// Stand-in for Firebase Auth's notice task (name as the code uses it): tells one auth state listener.
package authstate

import com.google.firebase.auth.FirebaseAuth

class AuthStateNotifier(private val auth: FirebaseAuth, private val listener: FirebaseAuth.AuthStateListener) : Runnable {
    override fun run() = listener.onAuthStateChanged(auth)
}
