// Stand-ins for the Flutter Firestore plugin (names as the code uses them): FirestoreAppRef names an
// app and database; instanceCache keeps the Firestore made for each, which getFirestore finds or makes.
package firestoreplugin

import appcore.AppInstance
import channels.ChannelPlugin
import com.google.firebase.firestore.FirebaseFirestore

data class FirestoreAppRef(val appName: String, val databaseURL: String = "(default)")

class FirestorePlugin : ChannelPlugin() {
    companion object {
        val instanceCache = HashMap<FirebaseFirestore, Any?>()

        fun getFirestore(ref: FirestoreAppRef): FirebaseFirestore = synchronized(instanceCache) {
            instanceCache.keys.firstOrNull { instanceCache[it] == ref }
                ?: FirebaseFirestore(AppInstance.getInstance(ref.appName), ref.databaseURL).also { instanceCache[it] = ref }
        }
    }
}
