// Stand-in for Firebase Auth (obfuscated members as the code calls them): a is the app, c and b the
// auth state and ID token listener lists, A the executor that notifies them. The sign-in service is
// left out: updateCurrentUser sets the user and notifies every listener.
package com.google.firebase.auth

import appcore.AppInstance
import authstate.AuthStateNotifier
import credentials.AccountUser
import idtoken.IdTokenNotifier
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

class FirebaseAuth(@JvmField val a: AppInstance, @JvmField val A: Executor) {
    @JvmField
    val b = CopyOnWriteArrayList<IdTokenListener>()

    @JvmField
    val c = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: AccountUser? = null
        private set

    fun updateCurrentUser(user: AccountUser?) {
        currentUser = user
        for (listener in c) A.execute(AuthStateNotifier(this, listener))
        for (listener in b) A.execute(IdTokenNotifier(this, listener))
    }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun interface IdTokenListener {
        fun onIdTokenChanged(auth: FirebaseAuth)
    }
}
