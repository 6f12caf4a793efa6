package unnamed

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The device's ids and the request headers. Requests that need the access token wait in
 * [runOnFinish] until [finish] is called once the token request has ended.
 */
object DeviceIdUtil {
    private val waiting = ArrayList<OnFinishCallback>()
    private var finished = false

    /** A random id made on first use and kept for the life of the install. */
    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val ids = MMKV.mmkvWithID("vpn_unique_ids")
        // "NULL" means no id yet; @Synchronized stops two first calls from saving different ids.
        var id = ids.decodeString("device_id", "NULL")
        if (id == "NULL") {
            id = UUID.randomUUID().toString()
            ids.encode("device_id", id)
        }
        return id
    }

    @JvmStatic
    fun getUniqueId(context: Context) = getDeviceId(context)

    /** No advertising-id provider exists here. */
    @JvmStatic
    fun getGoogleAdId(context: Context) = "N/A"

    @JvmStatic
    fun getHead(): MutableMap<String, String> = hashMapOf(
        "appId" to AppConfig.appId,
        "deviceId" to getUniqueId(App.instance),
        "token" to (MeowData.configInfo?.token ?: "")
    )

    /** The device description sent, encrypted, for an access token. */
    val bodyJson: String
        get() = JSONObject().fluentPut("appId", AppConfig.appId)
            .fluentPut("deviceId", getUniqueId(App.instance))
            .fluentPut("time", System.currentTimeMillis()).toJSONString()

    @JvmStatic
    fun runOnFinish(callback: OnFinishCallback) {
        synchronized(waiting) {
            // The check and the add share the lock, so a callback can't be added after finish()
            // copied the list and then be lost.
            if (!finished) {
                waiting.add(callback)
                return
            }
        }
        callback.onFinish()
    }

    fun finish() {
        val ready: List<OnFinishCallback>
        synchronized(waiting) {
            finished = true
            ready = ArrayList(waiting)
            waiting.clear()
        }
        // Runs outside the lock on finish's thread, so a callback that calls runOnFinish again
        // runs at once.
        ready.forEach { it.onFinish() }
    }
}
