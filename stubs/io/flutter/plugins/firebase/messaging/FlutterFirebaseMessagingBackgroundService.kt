// Stand-in for the Flutter messaging plugin's background service (name as the code uses it): w is its
// background executor, whose J queues a message intent for the Dart side (delivered) and then counts
// the latch down.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        val delivered = CopyOnWriteArrayList<Intent>()

        fun J(intent: Intent, latch: CountDownLatch?) {
            delivered.add(intent)
            latch?.countDown()
        }
    }

    companion object {
        @JvmField
        val w = BackgroundExecutor()
    }
}
