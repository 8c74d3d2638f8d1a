// Stand-in for AndroidX's fragment activity (obfuscated name B_2 as the code uses it).
package androidx.fragment.app

import activity.ActivityBase

open class B_2 : ActivityBase()
