// Stand-in for FirebaseApp (name as the code uses it): named apps in one registry; delete() drops an
// app from it and marks it deleted.
package appcore

import android.content.Context

class AppInstance private constructor(val context: Context, val name: String) {
    @Volatile
    private var deleted = false

    fun checkNotDeleted() = check(!deleted) { "FirebaseApp $name was deleted" }

    fun delete() {
        synchronized(apps) { apps.remove(name) }
        deleted = true
    }

    companion object {
        private val apps = HashMap<String, AppInstance>()

        fun initializeApp(context: Context, name: String) =
            synchronized(apps) { AppInstance(context, name).also { apps[name] = it } }

        fun getInstance(name: String) =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp $name doesn't exist.")
    }
}
