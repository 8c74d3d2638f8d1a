// Stand-in for Cloud Functions' App Check options (name as the code uses it).
package options

class AppCheckOptions(val limitedUseAppCheckTokens: Boolean)
