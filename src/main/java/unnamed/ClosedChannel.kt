/*
 * Marks a channel as closed while standing where a sender or receiver would. Every resume attempt
 * succeeds at once with RESUME_TOKEN and both completions do nothing. offerResult and pollResult
 * return the marker itself.
 */
package unnamed

import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException

/**
 * Represents a closed channel.
 */
internal class ClosedChannel<E>(@JvmField val cause: Throwable?) : Send(), ReceiveOrClosed<E> {

    /**
     * Not expected to be reached; it throws only when assertions are enabled.
     */
    override fun resumeSendClosed(closed: ClosedChannel<*>) {
        if (ASSERTIONS_ENABLED) throw AssertionError()
    }
    /**
     * A stored cause is returned as is; a default exception is built only when the cause is null.
     */
    fun getSendException(): Throwable = cause ?: ClosedSendChannelException("Channel was closed")

    override fun tryResumeSend(otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol = RESUME_TOKEN
    fun getReceiveException(): Throwable = cause ?: ClosedReceiveChannelException("Channel was closed")

    override fun tryResumeReceive(element: E, otherOp: LockFreeLinkedListNode.PrepareOp?): Symbol = RESUME_TOKEN

    override fun completeResumeSend() {}
    override fun completeResumeReceive(element: E) {}

    override val offerResult: ClosedChannel<E>
        get() = this

    override val pollResult: ClosedChannel<E>
        get() = this

    override fun toString(): String = "Closed@$hexAddress[${cause}]"
}
