// Stand-in for AndroidX's TypefaceCompat implementation: builds a Typeface from a fetched font.
package typeface

import android.content.Context
import android.graphics.Typeface
import emoji.FontLoader
import java.io.File

class TypefaceFactory {
    fun createFromFontInfo(context: Context, fonts: Array<FontLoader.FontInfo>, style: Int): Typeface? =
        Typeface.create(Typeface.createFromFile(File(fonts[0].uri.path!!)), style)

    companion object {
        @JvmField val impl = TypefaceFactory()
    }
}
