/*
 * Writes debug log lines; a null message is logged as the text "null".
 */
package unnamed

import android.util.Log

object LogUtils {
    @JvmStatic
    fun log(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }
}
