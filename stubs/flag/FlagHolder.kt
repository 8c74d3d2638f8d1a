// Stand-in for a library's boolean holder (obfuscated as flag.FlagHolder and K3.FlagHolder).
package flag

class FlagHolder(@JvmField var flag: Boolean) {
    val enabled: Boolean get() = flag
}
