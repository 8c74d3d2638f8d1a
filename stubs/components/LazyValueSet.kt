// Stand-in for Firebase components' lazy set (name as the code uses it): values stays null until the
// set is resolved, and providers wait in pendingProviders until then.
package components

import inject.Provider

class LazyValueSet {
    var values: MutableSet<Any?>? = null
    val pendingProviders = ArrayList<Provider>()
}
