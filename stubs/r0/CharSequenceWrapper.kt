// Stand-in for a library's CharSequence wrapper (obfuscated as r0.CharSequenceWrapper).
package r0

class CharSequenceWrapper(text: CharSequence) : CharSequence by text
