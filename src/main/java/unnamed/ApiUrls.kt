package unnamed

import com.melnovio.meow.netproxy.App
import java.util.Properties

object ApiUrls {
    /** The backend's address, from the base_url setting in assets/settings.properties. */
    val baseUrl: String by lazy {
        val settings = Properties()
        // Read once, on first access, from the app's assets.
        App.instance.assets.open("settings.properties").use { settings.load(it) }
        settings.getProperty("base_url")
    }
}
