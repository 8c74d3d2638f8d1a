// Stand-in for Material's TextInputLayout; d is the frame of its end icon.
package com.google.android.material.textfield

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout

class TextInputLayout(context: Context) : LinearLayout(context) {
    @JvmField val d = FrameLayout(context).also { addView(it) }
}
