/*
 * Runs the connect service with a one-minute auto-disconnect limit and checks the connected time
 * it counts in MeowData.StringCountDown, the time broadcast it sends, and the home broadcast and
 * DISCONNECTED state once the limit is reached. A second connection, with serverIndex 2 and no
 * stop in between, must count from zero and stop at the limit again.
 */
package com.melnovio.meow.netproxy

import android.content.Intent
import android.os.Looper
import com.melnovio.meow.netproxy.functionservice.MeowConnectService
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig.ConnectState
import unnamed.ConnectTimeoutHelper

@RunWith(RobolectricTestRunner::class)
class ConnectServiceTest : BackendTest() {
    @Test
    fun serviceCountsConnectedTimeAndDisconnectsAfterTheLimit() {
        val app = RuntimeEnvironment.getApplication() as App
        // App's start already started the service; this only checks which service that was.
        assertEquals(MeowConnectService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        waitFor { ConnectTimeoutHelper.getLastConfigTime() > 0 } // the start's config sets the limit too
        // A limit written before the start's config arrived could be overwritten by it, hence the
        // wait above; the value 1 acts as one minute, as the 60-second checks below show.
        MMKV.mmkvWithID("meow_vpn_settings").encode("auto_disconnect_time", 1)
        val service = Robolectric.buildService(MeowConnectService::class.java).create()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        App.connectionState = ConnectState.CONNECTED
        val start = Intent("update_connect_info_broadcast").putExtra("connect_type", 0)
        app.sendBroadcast(start)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2)) // ticks at 0, 1 and 2 s
        assertEquals("00:00:03", MeowData.StringCountDown)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "meow_proxy_connect_time_broadcast" })

        val home = { shadowOf(app).broadcastIntents.filter { it.action == "home_broadcast" } }
        looper.idleFor(Duration.ofSeconds(56)) // 59 s counted
        assertEquals(ConnectState.CONNECTED, App.connectionState)
        assertTrue(home().isEmpty())
        looper.idleFor(Duration.ofSeconds(1)) // 60 s: the 1-minute limit
        // Exactly one home broadcast, with broadcast_type 1, and the shown count is reset to zero.
        assertEquals(1, home().single().getIntExtra("broadcast_type", 0))
        assertEquals(ConnectState.DISCONNECTED, App.connectionState)
        assertEquals("00:00:00", MeowData.StringCountDown)

        // The next connection, with no stop broadcast in between, counts from zero again; in any
        // server mode the count stops at the limit.
        App.connectionState = ConnectState.CONNECTED
        // serverIndex is shared App state, so the finally block puts it back for later tests.
        App.serverIndex = 2
        try {
            app.sendBroadcast(start)
            looper.idleFor(Duration.ofSeconds(2))
            assertEquals("00:00:03", MeowData.StringCountDown)
            assertEquals(1, home().size)
            // 3 ticks at 0 to 2 s plus 57 more at 3 to 59 s make 60, the limit, so a second home
            // broadcast is sent.
            looper.idleFor(Duration.ofSeconds(57))
            assertEquals(2, home().size)
            // Three more seconds add no broadcast and leave the count at zero.
            looper.idleFor(Duration.ofSeconds(3))
            assertEquals("00:00:00", MeowData.StringCountDown)
            assertEquals(2, home().size)
        } finally {
            App.serverIndex = 0
        }
        service.destroy()
    }
}
