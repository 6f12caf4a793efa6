/*
 * ScreenTest puts App, MeowData, the VPN engine and EventBus back to an idle first start before
 * each test, tracks each page it opens so it can tear it down, and offers helpers to pick a node,
 * tap, run the main looper and read this device's status reports. ConnectTest drives the main
 * screen through connecting, stopping, a busy node, no network, a stopped backend with a cached
 * config, a silent engine with cancel and one-minute timeout, and country blocking with a device
 * whitelist.
 */
package com.melnovio.meow.netproxy

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import backend.StandInBackend
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.melnovio.meow.netproxy.ui.MeowActivity
import com.melnovio.meow.netproxy.ui.MeowCompleteActivity
import com.melnovio.meow.netproxy.ui.MeowFailedActivity
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNServiceMeow
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import unnamed.AppConfig
import unnamed.AppConfig.ConnectState
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import java.time.Duration

/** Pages under test, with App, MeowData and the VPN stand-in put back to an idle first start. */
abstract class ScreenTest : BackendTest() {
    /**
     * A getter, so each use reads the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Controllers of pages opened through open; closePages tears all of them down and close
     * removes one early.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @Before
    fun idleStart() {
        // An earlier test may leave the engine silent; this restores the responding default.
        OpenVpnApi.setEngineResponds(true)
        App.connectionState = ConnectState.DISCONNECTED
        App.connected = false
        // "NULL" is the unset marker that the stores here use as their default.
        App.serverId = "NULL"
        App.nodeId = "NULL"
        MeowData.nodesInfoList = ArrayList()
        // A new process has no pages: let go of those earlier tests left subscribed.
        val bus = EventBus.getDefault()
        // The keys are copied to a list first, because unregister changes the map being read.
        ReflectionHelpers.getField<Map<Any, *>>(bus, "typesBySubscriber").keys.toList().forEach { bus.unregister(it) }
        waitFor { FileUtils.isConfigReady(app) } // App's start saved the backend's config
    }

    @After
    fun closePages() {
        // pause, stop, destroy in the order the system uses, so each page's own teardown runs.
        opened.forEach { it.pause().stop().destroy() }
        OpenVPNServiceMeow.stopVPN() // its NOPROCESS comes 300 ms later; the next test starts after it
        // 400 ms covers the 300 ms before NOPROCESS with 100 ms to spare.
        Thread.sleep(400)
    }

    /**
     * Marks every network the shadow ConnectivityManager knows as disconnected.
     */
    fun noNetwork() = app.getSystemService(ConnectivityManager::class.java).allNetworkInfo.forEach { shadowOf(it).setConnectionStatus(false) }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get()

    /** Ends a page that finished itself, as the system does (Robolectric would keep drawing it). */
    fun close(page: Activity) {
        // first throws if the page was not opened through open.
        opened.first { it.get() === page }.also { opened.remove(it) }.pause().stop().destroy()
    }

    /** The main screen, once its node list came from the backend. */
    fun startMain(): MeowActivity = open(MeowActivity::class.java).also { waitFor { MeowData.nodesInfoList.isNotEmpty() } }

    /** Saves backend node [id] as the server list does, and restores it into App as the start page does. */
    fun pickNode(id: String) {
        // first throws NoSuchElementException when the backend has no node with that id.
        val node = (0 until backend.nodes.size).map { backend.nodes.getJSONObject(it) }.first { it.getString("id") == id }
        val kv = MMKV.mmkvWithID("meow_connection_data")
        kv.encode("id", id)
        kv.encode("server_id", id)
        kv.encode("city", node.getString("enName"))
        // The country is upper-cased as the list stores enSimpleName, e.g. "us" becomes "US".
        kv.encode("image", node.getString("country").uppercase())
        // App fields are set directly, as the start page would after reading the store.
        App.nodeId = id
        App.nodeCity = node.getString("enName")
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps [id]; the main screen drops taps within 1 s (real time) of the last one. */
    fun tap(page: Activity, id: Int) {
        // 1100 ms of real sleep clears the 1 s guard even for taps in a row.
        Thread.sleep(1100)
        page.findViewById<View>(id).performClick()
    }

    /** This device's status reports to the backend, each "status nodeId failureReason". */
    fun reports() = backend.statusReports.filter { it["deviceId"] == DeviceIdUtil.getDeviceId(app) }
        .map { "${it["status"]} ${it["nodeId"]} ${it["failureReason"]}" }

    /** Sets a backend setting and has the app fetch the config again, until it is [saved] under that key. */
    fun setBackendSetting(key: String, value: String, saved: String) {
        backend.setSetting(key, value)
        // Zeroing the last fetch time makes getConfig fetch again instead of keeping the saved
        // config.
        MMKV.mmkvWithID("meow_vpn_settings").encode("last_config_time", 0L)
        MeowConfigRepository.getInstance(app).getConfig()
        // The test goes on only once the stored value equals the new setting.
        waitFor { MMKV.mmkvWithID("meow_vpn_settings").decodeString(saved, "") == value }
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectTest : ScreenTest() {
    /**
     * Both the state and the connected icon must agree, so the wait also covers the screen update.
     */
    private fun connected(main: MeowActivity) =
        App.connectionState == ConnectState.CONNECTED && main.findViewById<View>(R.id.iv_connected).visibility == View.VISIBLE

    @Test
    fun tapConnectsPickedNodeAndOpensReport() {
        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result makes the app launch this consent intent before connecting.
        ShadowVpnService.setPrepareResult(consent) // the system asks for VPN consent first
        pickNode("1")
        val main = startMain()
        tap(main, R.id.lv_anim)
        assertEquals(ConnectState.CONNECTING, App.connectionState)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(consent.action, nextStarted()!!.action)
        ShadowVpnService.setPrepareResult(null)
        // Clearing the result and then returning RESULT_OK answers the consent, so the connection
        // goes on.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        waitFor { connected(main) }
        // server_name holds the remote host of the node's config; node 1 gives 127.0.0.2.
        assertEquals("127.0.0.2", MMKV.mmkvWithID("meow_connection_data").decodeString("server_name", ""))
        // "1 1 " means status 1 for node 1 with an empty failure reason.
        waitFor { "1 1 " in reports() }
        assertEquals(MeowCompleteActivity::class.java.name, nextStarted()!!.component!!.className)
        waitFor { main.findViewById<TextView>(R.id.tv_speed_1).text != "0 B/s" }
    }

    @Test
    fun tapWhileConnectedStopsAfterTwoSeconds() {
        pickNode("2")
        val main = startMain()
        tap(main, R.id.lv_anim)
        waitFor { connected(main) }
        val before = reports().size
        tap(main, R.id.iv_connected)
        // At 1.9 s the connection still stands; it ends only after 2 s.
        idle(1900)
        assertEquals(ConnectState.CONNECTED, App.connectionState)
        // Status 2 for node 2 must be among the reports sent after the tap, counted from before.
        waitFor { App.connectionState == ConnectState.DISCONNECTED && "2 2 " in reports().drop(before) }
        assertFalse(App.connected)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lv_anim).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_connected).visibility)
    }

    @Test
    fun busyNodeOrNoNetworkEndsIdleOnFailedPage() {
        pickNode("4")
        val main = startMain()
        tap(main, R.id.lv_anim)
        // Node 4 is answered busy: status 3 with SERVER_BUSY, and the state returns to
        // DISCONNECTED.
        waitFor { "3 4 SERVER_BUSY" in reports() && App.connectionState == ConnectState.DISCONNECTED }
        assertEquals(MeowFailedActivity::class.java.name, nextStarted()!!.component!!.className)
        // Back to idle, the user can tap again.
        idle(100)
        assertTrue(listOf(R.id.lv_anim, R.id.iv_connected, R.id.cl_server).all { main.findViewById<View>(it).isEnabled })

        pickNode("1")
        noNetwork()
        tap(main, R.id.lv_anim)
        assertEquals(ConnectState.DISCONNECTED, App.connectionState) // no request was started
        assertEquals(MeowFailedActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun backendDownConnectsWithCachedConfig() {
        pickNode("1")
        val main = startMain()
        val cached = "client\ndev tun\nremote 127.0.0.9 1194\n"
        MMKV.mmkvWithID("meow_connection_data").encode("file", StandInBackend.encrypt(cached, AppConfig.secretKey))
        backend.stop()
        try {
            tap(main, R.id.lv_anim)
            waitFor { connected(main) }
            assertEquals("127.0.0.9", MMKV.mmkvWithID("meow_connection_data").decodeString("server_name", ""))
        } finally {
            // Restarts the backend even if the test fails, so later tests find it up.
            StandInBackend.start()
        }
    }

    @Test
    fun silentEngineCancelsOnTapAndTimesOutAfterOneMinute() {
        // The engine never answers, so the state stays CONNECTING until a tap or the timeout.
        OpenVpnApi.setEngineResponds(false)
        pickNode("3")
        val main = startMain()
        val kv = MMKV.mmkvWithID("meow_connection_data")
        tap(main, R.id.lv_anim)
        waitFor { kv.decodeString("server_name", "") == "127.0.0.4" } // the engine was asked to start
        // A second tap while connecting cancels, and the started page carries cancel_from_user
        // true.
        tap(main, R.id.lv_anim)
        assertEquals(ConnectState.DISCONNECTED, App.connectionState)
        assertTrue(nextStarted()!!.getBooleanExtra("cancel_from_user", false))

        // Removed so the next wait sees a fresh write from the second attempt.
        kv.removeValueForKey("server_name")
        val tapped = SystemClock.elapsedRealtime()
        tap(main, R.id.lv_anim)
        waitFor { kv.decodeString("server_name", "") == "127.0.0.4" }
        // Runs the looper up to 59 s after the tap, minus time already spent; e.g. 2,000 ms spent
        // leaves 57,000 ms to idle.
        idle(tapped + 59_000 - SystemClock.elapsedRealtime())
        assertEquals(ConnectState.CONNECTING, App.connectionState)
        // 1.5 s more crosses 60 s, so node 3 is reported with OPEN_TIME_OUT.
        idle(1_500)
        waitFor { "3 3 OPEN_TIME_OUT" in reports() }
        assertEquals(ConnectState.DISCONNECTED, App.connectionState)
        val failed = nextStarted()!!
        assertEquals(MeowFailedActivity::class.java.name, failed.component!!.className)

        OpenVpnApi.setEngineResponds(true)
        // Retry from the failed page, opened with the same intent, connects once the engine
        // answers again.
        open(MeowFailedActivity::class.java, failed).findViewById<View>(R.id.tv_retry_connect).performClick()
        waitFor { connected(main) }
    }

    @Test
    fun blockedCountryShowsStopDialogUnlessWhitelisted() {
        // The device's own country, so the block list set below always matches it.
        val country = FileUtils.getCountryCode(app).lowercase()
        try {
            // block_country is the store key under which the app saves disableCountries.
            setBackendSetting("disableCountries", country, "block_country")
            pickNode("1")
            val main = startMain()
            tap(main, R.id.lv_anim)
            val dialog = ShadowDialog.getLatestDialog()
            assertStopDialog(dialog)
            assertEquals(ConnectState.DISCONNECTED, App.connectionState)
            // OK only closes the dialog; the state stays DISCONNECTED.
            dialog.findViewById<View>(R.id.tv_ok).performClick()
            assertFalse(dialog.isShowing)

            val device = DeviceIdUtil.getDeviceId(app)
            // Whitelisting this device id lets it connect from the blocked country.
            setBackendSetting("deviceWhiteList", device, "block_white")
            tap(main, R.id.lv_anim)
            waitFor { connected(main) }
        } finally {
            // Puts back what the other tests expect: kp blocked and an empty whitelist.
            backend.setSetting("disableCountries", "kp")
            backend.setSetting("deviceWhiteList", "")
        }
    }

    /**
     * The block list is matched case-blind against the locale's and the mobile network's country;
     * a device that shows no country at all (no region, no network country) is not blocked.
     */
    @Test
    fun blockListMatchesTheNetworkCountryToo() {
        // An upper-case list against the lower-case network country "ir" checks the case-blind
        // match.
        setBackendSetting("disableCountries", "KP,IR", "block_country")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("ir")
        try {
            pickNode("1")
            val main = startMain()
            tap(main, R.id.lv_anim)
            val dialog = ShadowDialog.getLatestDialog()
            assertStopDialog(dialog)
            dialog.findViewById<View>(R.id.tv_ok).performClick()
        } finally {
            backend.setSetting("disableCountries", "kp")
        }
    }

    private fun assertStopDialog(dialog: Dialog?) {
        assertTrue(dialog!!.isShowing)
        assertNotNull(dialog.findViewById<View>(R.id.tv_ok))
        assertNull(dialog.findViewById<View>(R.id.tv_cancel)) // not the re-confirm dialog
    }
}
