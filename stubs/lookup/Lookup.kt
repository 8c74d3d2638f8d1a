// Stand-in for a library's lookup request and result types (obfuscated as lookup.*).
package lookup

class LookupRequest

class LookupResult
