package app.firebase

import com.google.firebase.auth.FirebaseAuth
import events.EventEmitter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends [params] (the app name) with the current user, or null when none is signed in; the first
 * call, the one the stream's notifier makes on listen, only clears [isExecuted].
 */
private fun sendUser(isExecuted: AtomicBoolean, params: HashMap<String, Any>, emitter: EventEmitter, auth: FirebaseAuth) {
    if (isExecuted.getAndSet(false)) return
    val event = HashMap<String, Any?>(params)
    event["user"] = auth.currentUser?.let { mapOf("uid" to it.uid) }
    emitter.success(event)
}

/** The auth state stream's listener; [isExecuted] is the flag its stream hands in. */
class AuthStateEventListener(
    val isExecuted: AtomicBoolean,
    private val params: HashMap<String, Any>,
    private val emitter: EventEmitter,
) : FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(auth: FirebaseAuth) = sendUser(isExecuted, params, emitter, auth)
}

/** The ID token stream's listener; [isExecuted] is the flag its stream hands in. */
class IdTokenEventListener(
    val isExecuted: AtomicBoolean,
    private val params: HashMap<String, Any>,
    private val emitter: EventEmitter,
) : FirebaseAuth.IdTokenListener {
    override fun onIdTokenChanged(auth: FirebaseAuth) = sendUser(isExecuted, params, emitter, auth)
}
