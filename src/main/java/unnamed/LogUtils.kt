package unnamed

import android.util.Log

object LogUtils {
    @JvmField
    val logger = this

    @JvmStatic
    fun log(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }
}
