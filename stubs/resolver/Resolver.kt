// Stand-in for a library's lookup resolver (obfuscated as resolver.Resolver).
package resolver

import lookup.LookupRequest
import lookup.LookupResult

interface Resolver {
    fun resolve(request: LookupRequest, result: LookupResult, flag: Boolean): LookupResult?
}
