// Stand-in for a library record type (obfuscated as I3.LegacyRecord).
package I3

class LegacyRecord
