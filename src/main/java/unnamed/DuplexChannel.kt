package unnamed

/**
 * A duplex inter-coroutine communication channel for elements of type [E].
 *
 */
public interface DuplexChannel<E> : ChannelBase, ReceiveChannel<E>
