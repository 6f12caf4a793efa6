/*
 * Wraps a throwable with a handled flag that can be set only once. markHandled returns true only
 * for the single call that moves it from 0 to 1.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

public open class HandledThrowable(

    @JvmField
    val cause: Throwable,

    handled: Boolean = false

) {

    /**
     * An Int rather than a Boolean, so the field updater can compare-and-set it.
     */
    @Volatile
    private var _handled = if (handled) 1 else 0

    val isHandled: Boolean
        get() = _handled != 0

    fun markHandled(): Boolean {
        return HANDLED_UPDATER.compareAndSet(this, 0, 1)
    }

    override fun toString(): String {
        return "$classSimpleName[${cause}]"
    }

    private companion object {

        val HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HandledThrowable::class.java, "_handled")
    }
}
