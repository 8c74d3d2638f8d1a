// Stand-in for a module loader's version choice (obfuscated as version.VersionSelection).
package version

class VersionSelection {
    var localVersion = 0
    var remoteVersion = 0
    var selection = 0
}
