package unnamed

import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository

object AppInitHelper {
    /** Fetches the access token, then lets the waiting config and install requests go out. */
    fun init(app: App) {
        val repository = MeowConfigRepository.getInstance(app)
        // Success and failure both release the waiting requests, so a failed token request never
        // leaves them queued.
        repository.getToken(object : TokenInfoListener {
            override fun onSuccess() = DeviceIdUtil.finish()

            override fun onError() = DeviceIdUtil.finish()
        })
        repository.getConfig()
        repository.updateIds()
    }
}
