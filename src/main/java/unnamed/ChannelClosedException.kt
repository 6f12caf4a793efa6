/*
 * Defines an unchecked exception type with no message or cause.
 */
package unnamed

internal class ChannelClosedException : RuntimeException()
