package com.melnovio.meow.netproxy

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import backend.StandInBackend
import com.bumptech.glide.request.target.ViewTarget
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import de.blinkt.openvpn.core.OpenVPNServiceMeow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The stand-in backend, at the base_url setting, up before the first App is created. */
val backend: StandInBackend get() = StandInBackend.start()

/**
 * Starts the backend before any test in the class, so the requests made by App.onCreate reach it.
 */
abstract class BackendTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            StandInBackend.start()
        }
    }
}

/**
 * Runs the main looper (its clock [step] ms at a time) until [done] holds, for up to [seconds]
 * of real time; the network and the VPN stand-in answer from their own threads meanwhile.
 */
fun waitFor(seconds: Int = 10, step: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // Checked before each round, so a condition that never holds fails after the time limit
        // instead of hanging.
        assertTrue("timed out", System.currentTimeMillis() < end)
        // A step of 0 runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        // Gives the other threads real time to answer.
        Thread.sleep(20)
    }
}

/**
 * Robolectric creates this in place of App (its Test<App> rule), with what a phone has and
 * Robolectric doesn't: one App.onCreate per process (Glide's tag id is set once), an ANDROID_ID,
 * which Settings.System hands on from Settings.Secure there, networks with their type names, VPN
 * consent already given, and binding the VPN service hands over its binder.
 */
class TestApp : App() {
    override fun onCreate() {
        // Reset before super.onCreate, because App.onCreate sets Glide's tag id.
        ReflectionHelpers.setStaticField(ViewTarget::class.java, "isTagUsedAtLeastOnce", false)
        Settings.System.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        super.onCreate()
        for (info in getSystemService(ConnectivityManager::class.java).allNetworkInfo) {
            ReflectionHelpers.setField(info, "mTypeName", if (info.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        }
        ShadowVpnService.setPrepareResult(null)
        // The service is created directly, and its binder is handed to any bindService for it.
        val vpn = Robolectric.buildService(OpenVPNServiceMeow::class.java).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, OpenVPNServiceMeow::class.java), vpn.onBind(Intent())
        )
    }
}
