// Stand-in for AndroidX Lifecycle's event enum under its obfuscated name n_2: the served
// Lifecycle.Event.
package androidx.lifecycle

typealias n_2 = Lifecycle.Event
