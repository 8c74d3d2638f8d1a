// Stand-in: the same library boolean holder under its other obfuscated name.
package K3

typealias FlagHolder = flag.FlagHolder
