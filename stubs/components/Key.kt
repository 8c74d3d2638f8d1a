// Stand-in for Firebase Messaging's auto-init key: its handler tells if auto-init is enabled and
// holds the FirebaseMessaging to sync.
package components

class Key(@JvmField val handler: AutoInit) {
    class AutoInit(@JvmField val delegate: Any?, private val enabled: Boolean) {
        fun isEnabled() = enabled
    }
}
