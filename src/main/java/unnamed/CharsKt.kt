package unnamed

/** Returns true if the characters are equal, optionally ignoring the case. */
internal fun Char.equalsIgnoreCase(other: Char, ignoreCase: Boolean = false): Boolean {
    if (this == other) return true
    if (!ignoreCase) return false

    // Compares upper cases first, then the lower case of those upper forms, which catches further
    // matches.
    val thisUpper = Character.toUpperCase(this)
    val otherUpper = Character.toUpperCase(other)
    return thisUpper == otherUpper ||
            Character.toLowerCase(thisUpper) == Character.toLowerCase(otherUpper)
}

/**
 * Returns the numeric value of the decimal digit represented by [this] character.
 *
 * @throws [IllegalArgumentException] if [this] is not a decimal digit.
 */
public inline fun Char.digitToInt(): Int {
    val digit = digitOf(this, 10)
    // A negative result means not a decimal digit and becomes an exception.
    if (digit < 0) {
        throw IllegalArgumentException("Char $this is not a decimal digit")
    }
    return digit
}
