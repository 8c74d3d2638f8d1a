// Stand-in for Firebase's emulator settings (name as the code uses it): host, port and flags.
package interop

class EmulatorAddress(val host: String, val port: Int, val flags: Int)
