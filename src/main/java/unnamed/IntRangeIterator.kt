/*
 * Yields values from start toward end in steps of step, including end. For start 1, end 5 and step
 * 2 it yields 1, 3, 5.
 */
package unnamed

import java.util.NoSuchElementException

internal class IntRangeIterator(start: Int, val end: Int, val step: Int) : IntIterator() {
    var hasMore = if (step > 0) start <= end else start >= end

    var next = if (hasMore) start else end

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        // Once end is produced, hasMore turns false, so any further call throws.
        if (value == end) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        }
        else {
            next += step
        }
        return value
    }
}
