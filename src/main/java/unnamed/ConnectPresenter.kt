package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.melnovio.meow.netproxy.meowdatacfg.ConnectRepository
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository
import com.melnovio.meow.netproxy.ui.MeowActivity

/** First run of the start page: waits for the first config, then opens the main screen. */
class ConnectPresenter(
    activity: Activity,
    connectRepository: ConnectRepository,
    configRepository: MeowConfigRepository
) {
    private val handler = Handler(Looper.getMainLooper())
    private var statusListener: StatusCallback? = null

    fun setStatusListener(listener: StatusCallback) {
        statusListener = listener
    }

    /** Checks every 500 ms, for at most 10 s, whether the config has been saved. */
    fun connect(activity: Activity) {
        // The first check runs at once, so the 20th check comes at 9.5 s and then gives up with
        // ERROR.
        var checks = 0
        handler.post(object : Runnable {
            override fun run() {
                val ready = FileUtils.isConfigReady(activity)
                if (!ready && ++checks < 20) {
                    handler.postDelayed(this, 500)
                    return
                }
                // The main screen opens either way; only the reported status differs.
                statusListener?.onStatusChanged(if (ready) StatusCallback.Status.SUCCESS else StatusCallback.Status.ERROR)
                MeowActivity.startMeow(activity)
                activity.finish()
            }
        })
    }

    fun disconnect() {
        // Drops any pending check, so a presenter that has been disconnected never opens the main
        // screen later.
        handler.removeCallbacksAndMessages(null)
        statusListener = null
    }
}
