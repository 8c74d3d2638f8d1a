// Stand-in for Firebase's thread factory settings (name as the code uses it): the priority and
// StrictMode policy that its threads take.
package concurrent

import android.os.StrictMode

class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
