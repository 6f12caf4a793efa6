package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * A duplex inter-coroutine communication channel for elements of type [E].
 *
 */
public interface DuplexChannel<E> : SendChannel<E>, ReceiveChannel<E>
