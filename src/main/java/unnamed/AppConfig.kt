package unnamed

object AppConfig {
    @JvmField
    val appId = "meow_netproxy"

    /** The backend's meo_status for a node that takes no more users. */
    @JvmField
    val busyStatus = "40017"

    /** Key for the access-token request body. */
    @JvmField
    val encryptKey = "MeowTokenKey2026"

    /** Key for the node configs (meo_clientInfo). */
    @JvmField
    val secretKey = "MeowConfigKey026"

    /**
     * The connection states held in App.connectionState.
     */
    enum class ConnectState {
        CONNECTED, DISCONNECTED, CONNECTING
    }
}
