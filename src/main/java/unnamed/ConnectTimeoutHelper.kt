package unnamed

import android.content.Context
import com.tencent.mmkv.MMKV

/** Saved remote settings and the consent flag, in the "meow_vpn_settings" store. */
object ConnectTimeoutHelper {
    /**
     * A getter, so the store is looked up on every call rather than when the object is created.
     */
    private val store get() = MMKV.mmkvWithID("meow_vpn_settings")

    /**
     * Returns the object itself, for callers written in an instance style.
     */
    @JvmStatic
    fun getInstance() = this

    /** True while the user has not yet accepted the consent page. */
    @JvmStatic
    fun isConsentPending() = store.decodeBool("consent_pending", true)

    @JvmStatic
    fun setConsentPending(pending: Boolean) {
        store.encode("consent_pending", pending)
    }

    @JvmStatic
    fun getConfigJson(): String = store.decodeString("config_json", "NULL")

    @JvmStatic
    fun saveConfigJson(json: String?) {
        store.encode("config_json", json)
    }

    /**
     * 0 until a config has been saved; setting it back to 0 makes the next getConfig fetch again.
     */
    @JvmStatic
    fun getLastConfigTime() = store.decodeLong("last_config_time", 0L)

    @JvmStatic
    fun setLastConfigTime(time: Long) {
        store.encode("last_config_time", time)
    }

    @JvmStatic
    fun setAdImpressLimit(limit: Int) {
        store.encode("ad_impress_limit", limit)
    }

    @JvmStatic
    fun setAdClickLimit(limit: Int) {
        store.encode("ad_click_limit", limit)
    }

    @JvmStatic
    fun setLocalProxy(enabled: Boolean) {
        store.encode("local_proxy", enabled)
    }

    /** Index into LocaleManager.getLocale's table; 0 follows the system. */
    @JvmStatic
    fun getLanguageIndex(context: Context) = store.decodeInt("language_index", 0)

    /** Keeps the difference between the server's clock and this device's, in ms. */
    @JvmStatic
    fun onTimeDrift(diff: Long) {
        store.encode("time_drift", diff)
    }

    // The connect-timeout calls of the pages: there is no ad timeout in this build to stop or reset.
    @JvmStatic
    fun stopTimeout() {
    }

    @JvmStatic
    fun resetTimeout() {
    }

    @JvmStatic
    fun cancelTimeout() {
    }

    @JvmStatic
    fun reset() {
    }
}
