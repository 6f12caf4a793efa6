package unnamed

object StringCompareUtils {
    fun equalsIgnoreCase(a: String?, b: String?, ignoreCase: Boolean) = a.equals(b, ignoreCase)
}

object StringMatchUtils {
    fun contains(text: String, part: String) = text.contains(part)
}
