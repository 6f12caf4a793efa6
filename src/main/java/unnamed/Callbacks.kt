/*
 * Declares the callback and listener contracts through which requests and pages report back; only
 * ConnectCallback has a default method, and none holds state.
 */
package unnamed

import com.melnovio.meow.netproxy.meowdatacfg.LocalInfo

interface ConnectCallback {
    enum class ConnectResult { SUCCESS, LINKERROR, BUSYERROR, JSONERROR }

    fun setCancelled(cancelled: Boolean)
    fun isCancelled(): Boolean

    /** A cancelled request delivers no result. */
    fun isFinished(): Boolean = isCancelled()

    fun onResult(code: Int?, config: String?, result: ConnectResult)
}

interface StatusCallback {
    enum class Status { SUCCESS, ERROR }

    fun onStatusChanged(status: Status)
}

interface UpdateStatusCallback {
    fun upDateFinish()
}

interface TokenInfoListener {
    fun onSuccess()
    fun onError()
}

interface LocalInfoListener {
    fun onSuccess(localInfo: LocalInfo)
    fun onError()
}

/**
 * A fun interface, so Kotlin callers can pass a lambda; DeviceIdUtil queues these until the token
 * request ends.
 */
fun interface OnFinishCallback {
    fun onFinish()
}
