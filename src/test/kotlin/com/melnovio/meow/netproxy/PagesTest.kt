/*
 * Robolectric tests for the connection report page, speed formatting, the settings switches with
 * auto-connect, the about and URL pages, the feedback form and the location page, run against the
 * backend that BackendTest starts. Each test seeds state through the MMKV stores
 * "meow_connection_data" and "meow_vpn_settings", App.connectionState and MeowData's static
 * fields. It then builds the page with a Robolectric controller and polls with waitFor while
 * network answers arrive from other threads. Tests that set connectionState put it back to
 * DISCONNECTED and destroy their controllers before ending, so the next test starts disconnected.
 */
package com.melnovio.meow.netproxy

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.melnovio.meow.netproxy.ui.MeowAboutActivity
import com.melnovio.meow.netproxy.ui.MeowActivity
import com.melnovio.meow.netproxy.ui.MeowCompleteActivity
import com.melnovio.meow.netproxy.ui.MeowLocActivity
import com.melnovio.meow.netproxy.ui.MeowMsgActivity
import com.melnovio.meow.netproxy.ui.MeowSettingActivity
import com.melnovio.meow.netproxy.ui.MeowUrlActivity
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNServiceMeow
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig.ConnectState
import unnamed.FileUtils
import backend.StandInBackend
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PagesTest : BackendTest() {
    /**
     * A getter rather than a stored value, so each read gives the App of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Glide lets App.onCreate set its tag id only before a first request (the flag), and each test has a new App. */
    @Test
    fun reportPageShowsSavedNodeLiveTimeAndSpeeds() {
        MMKV.mmkvWithID("meow_connection_data").apply {
            encode("id", "2"); encode("city", "Frankfurt"); encode("image", "DE")
            encode("ip", " 127.0.0.3 "); encode("server_delay", 87)
        }
        App.connectionState = ConnectState.CONNECTED
        // tv_c6 shows whatever MeowData.StringCountDown holds when the page reads it.
        MeowData.StringCountDown = "00:00:07"
        val c = Robolectric.buildActivity(MeowCompleteActivity::class.java).setup()
        val page = c.get().window.decorView
        // The city is compared ignoring case, so the page may change the case of the stored
        // "Frankfurt".
        assertTrue(page.text(R.id.tv_server_name).equals("Frankfurt", ignoreCase = true))
        assertEquals("87ms", page.text(R.id.tv_server_delay))
        assertEquals("127.0.0.3", page.text(R.id.tv_c11))
        // tv_c12 is a percentage that the page picks at random or by a rule; only its range, 10 to
        // 54, is checked, after removing the "%".
        assertTrue(page.text(R.id.tv_c12).removeSuffix("%").toInt() in 10..54)
        assertEquals("00:00:07", page.text(R.id.tv_c6))
        val flag = page.findViewById<ImageView>(R.id.iv_flag)
        // The flag image loads asynchronously through Glide, so the test polls until a drawable is
        // set.
        waitFor { flag.drawable != null }

        MeowData.StringCountDown = "00:00:08"
        // The page shows the new countdown only after this broadcast. Setting the package keeps
        // the intent inside the app, so it reaches the app's own receiver.
        app.sendBroadcast(Intent("meow_proxy_connect_time_broadcast").setPackage(app.packageName))
        VpnStatus.updateByteCount(0, 0)
        // 1536 bytes down is 1536 / 1024 = 1.5, shown as "1.5 KB/s". 512 up stays below 1024, so
        // it is shown in B/s.
        VpnStatus.updateByteCount(1536, 512)
        // Runs the posted UI updates from the broadcast and the byte counts before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:00:08", page.text(R.id.tv_c6))
        assertEquals("1.5 KB/s", page.text(R.id.tv_download))
        assertEquals("512 B/s", page.text(R.id.tv_upload))
        App.connectionState = ConnectState.DISCONNECTED
        c.destroy()
    }

    @Test
    fun speedIsFormattedAsValueAndUnit() {
        // The unit steps up at each power of 1024: 1023 stays "1023 B/s" with no decimal, while
        // 1024 becomes "1.0 KB/s". 5 shl 20 is 5 × 1048576, which gives "5.0 MB/s".
        assertArrayEquals(arrayOf("0", "B/s"), FileUtils.formatSpeed(0))
        assertArrayEquals(arrayOf("1023", "B/s"), FileUtils.formatSpeed(1023))
        assertArrayEquals(arrayOf("1.0", "KB/s"), FileUtils.formatSpeed(1024))
        assertArrayEquals(arrayOf("5.0", "MB/s"), FileUtils.formatSpeed(5L shl 20))
        assertArrayEquals(arrayOf("3.0", "GB/s"), FileUtils.formatSpeed(3L shl 30))
    }

    @Test
    fun settingsSwitchesStoreAndAutoConnectConnectsTheMainScreen() {
        val prefs = MMKV.mmkvWithID("meow_vpn_settings")
        // allow_push starts on, so the loop covers one switch going from on to off; the other keys
        // read as false when missing and go from off to on.
        prefs.encode("allow_push", true)
        val c = Robolectric.buildActivity(MeowSettingActivity::class.java).setup()
        val switches = mapOf(R.id.iv_switch_2 to "allow_lan", R.id.iv_switch_3 to "allow_push",
            R.id.iv_witch_4 to "allow_auto_connect", R.id.iv_auto_retry_switch to "allow_auto_retry")
        for ((id, key) in switches) {
            val sw = c.get().findViewById<ImageView>(id)
            val was = prefs.decodeBool(key, false)
            // The key is passed as the message, so a failure names the switch. The drawable's
            // resource id must match the stored value before the click and the opposite value
            // after it.
            assertEquals(key, if (was) R.drawable.ic_sw_on else R.drawable.ic_sw_off, shadowOf(sw.drawable).createdFromResId)
            sw.performClick()
            // Reading with the old value as the default means a key that the click never stored
            // fails this check.
            assertEquals(key, !was, prefs.decodeBool(key, was))
            assertEquals(key, if (was) R.drawable.ic_sw_off else R.drawable.ic_sw_on, shadowOf(sw.drawable).createdFromResId)
        }
        c.destroy()

        // LAN and auto-connect are now on: the next start of the main screen connects by itself.
        App.connectionState = ConnectState.DISCONNECTED
        App.nodeId = "1"
        MeowActivity.startMeow(app)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("auto_connect", false))
        // Only create() runs here: resume comes later, so the connection cannot start before the
        // node list has loaded.
        val main = Robolectric.buildActivity(MeowActivity::class.java, intent).create()
        // The node list comes within the 2 s, as on a phone (the clock stands still meanwhile).
        waitFor(step = 0) { MeowData.nodesInfoList.any { it.id == "1" } }
        // After create and the node list, nothing has connected yet; the auto-connect waits for
        // the later lifecycle steps.
        assertEquals(ConnectState.DISCONNECTED, App.connectionState)
        main.start().postCreate(null).resume().visible() // its animations run the clock on
        waitFor { App.connectionState == ConnectState.CONNECTED }
        // allow_lan was switched on above, so the VPN profile built for this connection allows the
        // local network.
        assertTrue(main.get().vpnProfile.mAllowLocalLAN)

        OpenVPNServiceMeow.stopVPN()
        // The VPN is stopped and the test waits for DISCONNECTED, so the connection does not carry
        // over into the next test.
        waitFor { App.connectionState == ConnectState.DISCONNECTED }
        main.destroy()
    }

    @Test
    fun aboutShowsVersionAndOpensPrivacyPage() {
        val c = Robolectric.buildActivity(MeowAboutActivity::class.java).setup()
        assertEquals("V1.0.1", c.get().window.decorView.text(R.id.tv_version_app))
        // The cl_1 row opens MeowUrlActivity. That page adds a WebView as the first child of
        // weburl_content, and the test expects it to have loaded url_privacy.
        c.get().findViewById<View>(R.id.cl_1).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MeowUrlActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(MeowUrlActivity::class.java, intent).setup()
        val web = page.get().findViewById<LinearLayout>(R.id.weburl_content).getChildAt(0) as WebView
        assertEquals(app.getString(R.string.url_privacy), shadowOf(web).lastLoadedUrl)
        page.destroy()
        c.destroy()
    }

    private class Form(val c: ActivityController<MeowMsgActivity>) {
        fun field(id: Int) = c.get().findViewById<EditText>(id)
        /**
         * Fills both fields, clicks submit and returns the text of the latest toast. If this
         * submit shows no toast, that text is still the one from an earlier toast.
         */
        fun submit(content: String, email: String): String? {
            field(R.id.et_feedback_content).setText(content)
            field(R.id.et_feedback_email).setText(email)
            c.get().findViewById<View>(R.id.iv_submit).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
    }

    @Test
    fun feedbackTypeMenuChecksTheFormAndPosts() {
        val form = Form(Robolectric.buildActivity(MeowMsgActivity::class.java).setup())
        val page = form.c.get()
        val menu = page.findViewById<View>(R.id.ll_select_menu)
        page.findViewById<View>(R.id.ll_select).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        // Choosing the tv2 entry closes the menu and writes the text of msg_type3 into the type
        // field; that text is expected later as the posted title.
        page.findViewById<View>(R.id.tv2).performClick()
        assertEquals(View.GONE, menu.visibility)
        val type = page.getString(R.string.msg_type3)
        assertEquals(type, form.field(R.id.et_feedback_type).text.toString())

        // Empty content is rejected with toast_failed even though the email is valid; the next
        // line's address has no dot after the @, so it gets toast_failed_email.
        assertEquals(page.getString(R.string.toast_failed), form.submit("", "first.last+vpn@mail.example.org"))
        assertEquals(page.getString(R.string.toast_failed_email), form.submit("Drops every hour", "first.last+vpn@mail"))

        // A large square photo is scaled down before it is sent.
        val photo = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB), "png", photo)
        page.findViewById<View>(R.id.iv_image).performClick()
        // The iv_image click starts a picker; receiveResult answers that started intent with
        // RESULT_OK and the photo file's URI, as a gallery would.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // A send that fails keeps the form and says so.
        backend.stop()
        try {
            form.submit("Drops every hour", "first.last+vpn@mail.example.org")
            waitFor { ShadowToast.getTextOfLatestToast() == page.getString(R.string.toast_send_failed) }
            assertFalse(page.isFinishing)
        } finally {
            StandInBackend.start()
        }
        // backend is read again after the restart, so this count comes from the new server's list;
        // drop(sent).single() then requires exactly one new post.
        val sent = backend.feedbacks.size
        form.submit("Drops every hour", "first.last+vpn@mail.example.org")
        waitFor { page.isFinishing }
        assertEquals(page.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())
        val posted = backend.feedbacks.drop(sent).single()
        assertEquals(type, posted.getString("title"))
        assertEquals("Drops every hour", posted.getString("content"))
        assertEquals("first.last+vpn@mail.example.org", posted.getString("email"))
        val image = Base64.getDecoder().decode(posted.getString("imageData"))
        // 1600 / 3 is 533 in integer division, the width expected after sampling the 1600 px
        // square by 3.
        assertEquals(1600 / 3, BitmapFactory.decodeByteArray(image, 0, image.size).width) // sampled by 3
        form.c.destroy()
    }

    @Test
    fun emailRuleAndBlankFieldsStopTheForm() {
        val form = Form(Robolectric.buildActivity(MeowMsgActivity::class.java).setup())
        val page = form.c.get()
        form.field(R.id.et_feedback_type).setText("Other")
        // Each address is passed as the message, so a failure shows which address got through.
        for (bad in listOf("user@host", "user@host.c", "us er@host.com", "user@host.com x", "@host.com", "user@@host.com")) {
            assertEquals(bad, page.getString(R.string.toast_failed_email), form.submit("text", bad))
        }
        // Whitespace-only counts as empty.
        assertEquals(page.getString(R.string.toast_failed), form.submit(" \t ", "user@host.com"))
        // None of the rejected submits closed the page.
        assertTrue(!page.isFinishing)
        form.c.destroy()
    }

    @Test
    fun locationLooksUpThisMachineThenTheNodeOnRefresh() {
        App.connectionState = ConnectState.DISCONNECTED
        val c = Robolectric.buildActivity(MeowLocActivity::class.java).setup()
        val page = c.get().window.decorView
        // Disconnected, the page looks up this machine's own address. The backend answers with
        // city "Local" for an address that matches no node, and gives a loopback caller the region
        // "Loopback".
        waitFor { page.text(R.id.tv_city) == "Local" }
        assertEquals(listOf("127.0.0.1", "local", "Loopback", "0", "0"),
            listOf(R.id.tv_ip, R.id.tv_country, R.id.tv_region, R.id.tv_latitude, R.id.tv_longitude).map { page.text(it) })
        val map = page.findViewById<LinearLayout>(R.id.ll_map).getChildAt(0) as WebView
        // The map is centred at 0,0 because both coordinates came back as 0.
        assertEquals("https://www.google.com/maps/@?api=1&map_action=map&center=0,0&zoom=12", shadowOf(map).lastLoadedUrl)

        // Connected: the refresh looks up the node's address that the VPN profile was built with.
        MMKV.mmkvWithID("meow_connection_data").apply { encode("server_name", "127.0.0.3"); encode("image", "DE") }
        App.connectionState = ConnectState.CONNECTED
        page.findViewById<View>(R.id.iv_refresh).performClick()
        waitFor { page.text(R.id.tv_city) == "Frankfurt" }
        assertEquals(listOf("127.0.0.3", "DE", "Hesse", "50.11", "8.68"),
            listOf(R.id.tv_ip, R.id.tv_country, R.id.tv_region, R.id.tv_latitude, R.id.tv_longitude).map { page.text(it) })
        // After the refresh, the map is loaded again, centred on the node's latitude and
        // longitude.
        assertTrue(shadowOf(map).lastLoadedUrl.contains("center=50.11,8.68"))
        App.connectionState = ConnectState.DISCONNECTED
        c.destroy()
    }
}
