// Stand-in for Firebase Messaging: m() starts the token sync that it is given.
package com.google.firebase.messaging

class FirebaseMessaging(private val sync: Runnable) {
    fun m() = sync.run()
}
