/*
 * Robolectric tests that drive the start, consent, main and server-list screens by clicking their
 * views and checking which activity each click starts. They use the helpers inherited from
 * ScreenTest (open, idle, nextStarted, startMain, close, reports). The consent test runs three
 * starts in a fixed order, because the accepted consent and ConnectTimeoutHelper's pending flag
 * carry over from one start to the next. The server-list test shares state through the
 * "meow_connection_data" MMKV store, App.connectionState and the backend's node list. It checks
 * that a pick made while connected first asks through a dialog.
 */
package com.melnovio.meow.netproxy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.melnovio.meow.netproxy.ui.MeowAboutActivity
import com.melnovio.meow.netproxy.ui.MeowActivity
import com.melnovio.meow.netproxy.ui.MeowLocActivity
import com.melnovio.meow.netproxy.ui.MeowMsgActivity
import com.melnovio.meow.netproxy.ui.MeowNewActivity
import com.melnovio.meow.netproxy.ui.MeowServersActivity
import com.melnovio.meow.netproxy.ui.MeowSettingActivity
import com.melnovio.meow.netproxy.ui.MeowStartActivity
import com.melnovio.meow.netproxy.ui.MeowUrlActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.AppConfig.ConnectState
import unnamed.ConnectTimeoutHelper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenTest() {
    /**
     * Gives the class name of the component of the intent that nextStarted reports, or null when
     * nextStarted gives null or that intent has no component.
     */
    private fun nextPage() = nextStarted()?.component?.className

    @Test
    fun consentAcceptGoesOnOnceAndCloseEndsStart() {
        // On this first start consent is still pending, so the start screen moves to
        // MeowNewActivity at once, with no wait.
        val start = open(MeowStartActivity::class.java)
        assertEquals(MeowNewActivity::class.java.name, nextPage())
        open(MeowNewActivity::class.java).findViewById<View>(R.id.btn_accept).performClick()
        // The switch to MeowActivity is only checked after idle(10_000), so that step may come
        // after a delay rather than straight from the click.
        idle(10_000)
        assertEquals(MeowActivity::class.java.name, nextPage())
        assertTrue(start.isFinishing)

        val again = open(MeowStartActivity::class.java) // consent is not asked again
        // Right after the second start nothing has been started yet; the main page appears only
        // after the idle below.
        assertNull(nextPage())
        idle(10_000)
        assertEquals(MeowActivity::class.java.name, nextPage())
        assertTrue(again.isFinishing)

        // Setting the pending flag again undoes what the accept click stored, so the third start
        // asks for consent once more.
        ConnectTimeoutHelper.setConsentPending(true)
        val third = open(MeowStartActivity::class.java)
        assertEquals(MeowNewActivity::class.java.name, nextPage())
        open(MeowNewActivity::class.java).findViewById<View>(R.id.ll_close).performClick()
        // Closing the consent page finishes the start screen at once, and even after the wait no
        // further page is started.
        assertTrue(third.isFinishing)
        idle(10_000)
        assertNull(nextPage())
    }

    @Test
    fun drawerAndMenusOpenTheirPages() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        main.findViewById<View>(R.id.iv_menu_left).performClick()
        // idle(1000) lets the drawer's opening run before isDrawerOpen is checked; the same wait
        // follows the back click at the end.
        idle(1000)
        assertTrue(drawer.isDrawerOpen(main.findViewById<View>(R.id.cl_menu)))
        // linkedMapOf keeps the clicks in the listed order. The ids are the keys because two of
        // them lead to the same page, MeowServersActivity, and a map can repeat values but not
        // keys.
        val pages = linkedMapOf(
            R.id.ll_speed_test to MeowServersActivity::class.java, R.id.ll_about to MeowAboutActivity::class.java,
            R.id.ll_setting to MeowSettingActivity::class.java, R.id.ll_feedback to MeowMsgActivity::class.java,
            R.id.iv_menu_right to MeowLocActivity::class.java, R.id.cl_server to MeowServersActivity::class.java
        )
        for ((id, page) in pages) {
            main.findViewById<View>(id).performClick()
            assertEquals(page.name, nextPage())
        }
        // Privacy and help both open MeowUrlActivity; they differ only in the "intent_url" extra,
        // which must equal the text of the matching string resource.
        for ((id, url) in mapOf(R.id.ll_privacy to R.string.url_privacy, R.id.ll_help to R.string.url_help)) {
            main.findViewById<View>(id).performClick()
            val intent = nextStarted()!!
            assertEquals(MeowUrlActivity::class.java.name, intent.component!!.className)
            assertEquals(main.getString(url), intent.getStringExtra("intent_url"))
        }
        main.findViewById<View>(R.id.ll_share).performClick()
        val share = nextStarted()!!
        // The share click starts a chooser; the text is checked inside the intent it wraps under
        // EXTRA_INTENT, not on the chooser itself.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(main.getString(R.string.main_share_text),
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${main.packageName}"))
        // Registers an activity that resolves the store page intent, so the rate click finds one;
        // only the data URI of the started intent is compared with it.
        shadowOf(main.packageManager).addResolveInfoForIntent(store,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
        main.findViewById<View>(R.id.ll_rate).performClick()
        assertEquals(store.data, nextStarted()!!.data)
        main.findViewById<View>(R.id.ll_drawer_back).performClick()
        idle(1000)
        assertTrue(!drawer.isDrawerOpen(main.findViewById<View>(R.id.cl_menu)))
    }

    @Test
    fun serverListPickConnectsAndAsksBeforeSwitching() {
        val main = startMain()
        // Opens the list page, checks that it holds one row per backend node and that the row at
        // index shows that node's enName, then clicks the row and expects the list page to finish.
        fun pickInList(index: Int) {
            val page = open(MeowServersActivity::class.java)
            val list = page.findViewById<ListView>(R.id.lv_servers)
            assertEquals(backend.nodes.size, list.adapter.count)
            val row = list.adapter.getView(index, null, list).findViewById<TextView>(R.id.tv_server_name)
            assertEquals(backend.nodes.getJSONObject(index).getString("enName"), row.text)
            list.performItemClick(null, index, index.toLong())
            assertTrue(page.isFinishing)
            close(page)
        }
        val kv = MMKV.mmkvWithID("meow_connection_data")
        // Index 1 is the second node: the assertions that follow expect id "2" to be stored and
        // Germany - Frankfurt to be shown on the main screen.
        pickInList(1)
        assertEquals("2", kv.decodeString("id", ""))
        assertEquals("Germany - Frankfurt", main.findViewById<TextView>(R.id.tv_server_name).text)
        // waitFor runs the main looper for up to 10 s of real time until the connection is up and
        // reports() contains "1 2 ".
        waitFor { App.connectionState == ConnectState.CONNECTED && "1 2 " in reports() }

        pickInList(2) // while connected the main screen asks first; cancel keeps node 2
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        idle(1000)
        assertEquals(ConnectState.CONNECTED, App.connectionState)
        // After the cancel, the id, server_id and city stored for the connection all still
        // describe node 2.
        assertEquals(listOf("2", "2", "Germany - Frankfurt"), listOf("id", "server_id", "city").map { kv.decodeString(it, "") })

        pickInList(2)
        // This time the dialog is confirmed, so index 2 (Japan - Tokyo) replaces node 2 and the
        // connection has to come up again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        waitFor { App.connectionState == ConnectState.CONNECTED && "1 3 " in reports() }
        assertEquals("Japan - Tokyo", main.findViewById<TextView>(R.id.tv_server_name).text)
    }
}
