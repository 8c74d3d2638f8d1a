// Stand-in for a Cloud Firestore instance (obfuscated members as the code calls them): b, c and d are
// the app context, database id and persistence key; k_3 holds the client. a() clears persistence,
// l() waits for pending writes and j() terminates, each on the instance's task queue.
package com.google.firebase.firestore

import android.content.Context
import app.firebase.TaskRunnable
import appcore.AppInstance
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import core.StoreClient
import util.TaskQueue

class FirebaseFirestore(app: AppInstance, @JvmField val c: String) {
    @JvmField
    val b: Context = app.context

    @JvmField
    val d: String = app.name

    private val queue = TaskQueue()

    @JvmField
    val k_3 = ClientProvider(queue)

    fun a(): Task<Void?> = TaskCompletionSource<Void?>().also { queue.enqueue(TaskRunnable(24, this, it)) }.task

    fun l(): Task<Void?> {
        val client = synchronized(k_3) {
            k_3.ensureClientConfigured()
            k_3.client!!.also { it.verifyNotTerminated() }
        }
        return TaskCompletionSource<Void?>().also { queue.enqueue(TaskRunnable(28, client, it)) }.task
    }

    /** The queue takes no work after this. */
    fun j(): Task<Void?> = queue.enqueue { k_3.client?.terminated = true }.also { queue.shutdown() }

    class ClientProvider(private val queue: TaskQueue) {
        var client: StoreClient? = null

        fun ensureClientConfigured() {
            if (client == null) client = StoreClient(queue)
        }
    }
}
