// Stand-in for kotlin-stdlib's internal kotlin.text.digitOf, which CharsKt's public inline digitToInt calls.
package unnamed

@PublishedApi
internal fun digitOf(char: Char, radix: Int): Int = Character.digit(char.code, radix)
