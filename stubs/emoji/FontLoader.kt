// Stand-in for emoji2's font loader: fetches the emoji font through the given fetcher and tells
// its callback when the font is loaded or has failed.
package emoji

import android.content.Context
import android.net.Uri
import components.Holder
import java.util.concurrent.Callable

class FontLoader(@JvmField val context: Context, private val fetcher: Callable<FontInfo>) {
    @JvmField val lock = Any()
    @JvmField var callback: Callback? = null

    fun fetchFont(): FontInfo = fetcher.call()

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }

    /** A fetched font: its file, and 0 when the fetch went well. */
    class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)

    interface Callback {
        fun onLoaded(repo: Holder)

        fun onFailed(t: Throwable?)
    }
}
