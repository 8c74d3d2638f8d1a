// Stand-in for a resolvable future (name as the code uses it).
package concurrent

import future.FutureBase

class CompletableTask : FutureBase()
