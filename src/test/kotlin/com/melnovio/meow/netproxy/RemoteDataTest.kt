/*
 * Robolectric tests for MeowConfigRepository and FileUtils.readConfig against the backend. They
 * cover applying the fetched config, skipping a repeat fetch within five minutes, falling back to
 * the saved config when the server is down, the token request with its encrypted body, the
 * one-time install upload, and decrypting node configs. State is shared through the
 * "meow_vpn_settings" MMKV store, ConnectTimeoutHelper's last-config time, MeowData's statics and
 * the backend's call counters. Backend settings that a test changes are put back in finally
 * blocks, so later tests see the original values.
 */
package com.melnovio.meow.netproxy

import android.os.Looper
import backend.StandInBackend
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig
import unnamed.ConnectTimeoutHelper
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import unnamed.TokenInfoListener

@RunWith(RobolectricTestRunner::class)
class RemoteDataTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The repository comes from getInstance with the current test's App.
     */
    private val repo get() = MeowConfigRepository.getInstance(app)
    private val settings get() = MMKV.mmkvWithID("meow_vpn_settings")

    /** Runs the main looper for a second of real time, for answers that must not come. */
    private fun settle() {
        // Ten rounds of 100 ms on the looper clock plus 100 ms of sleep give network threads about
        // a second to answer before the check.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
    }

    @Test
    fun configIsAppliedAndFetchedAtMostEveryFiveMinutes() {
        waitFor { ConnectTimeoutHelper.getLastConfigTime() > 0 } // App.onCreate's fetch
        // The backend's settings land under the app's own keys; for example, autoDisconnectMinute
        // becomes auto_disconnect_time, as the change to 30 below shows.
        assertEquals("kp", settings.decodeString("block_country", null))
        assertEquals("", settings.decodeString("block_white", null))
        assertEquals(60, settings.decodeInt("auto_disconnect_time", 0))
        assertEquals(5, settings.decodeInt("ad_click_limit", 0))
        assertEquals(20, settings.decodeInt("ad_impress_limit", 0))

        val calls = backend.configCalls
        repo.getConfig()
        settle()
        // The config was fetched moments ago, so a second getConfig within five minutes makes no
        // request and the count stays the same.
        assertEquals(calls, backend.configCalls)

        // The last fetch is moved to 300000 + 1000 ms ago, just past the five-minute window, so
        // the next getConfig fetches again.
        ConnectTimeoutHelper.setLastConfigTime(System.currentTimeMillis() - 5 * 60 * 1000 - 1000)
        backend.setSetting("autoDisconnectMinute", 30)
        try {
            repo.getConfig()
            waitFor { settings.decodeInt("auto_disconnect_time", 0) == 30 }
        } finally {
            backend.setSetting("autoDisconnectMinute", 60)
        }
        // Exactly one more request was made, the one after the window ran out.
        assertEquals(calls + 1, backend.configCalls)
    }

    @Test
    fun savedConfigIsUsedWhenBackendIsDown() {
        waitFor { ConnectTimeoutHelper.getLastConfigTime() > 0 }
        settings.encode("block_country", "xx")
        settings.encode("block_white", "someone")
        // The direct writes differ from the fetched values, and a last-config time of 0 forces a
        // fetch. With the server down, the writes are then overwritten from the config saved by
        // the earlier fetch, which is kept apart from these keys.
        ConnectTimeoutHelper.setLastConfigTime(0)
        backend.stop()
        try {
            repo.getConfig()
            waitFor { settings.decodeString("block_country", null) == "kp" }
            assertEquals("", settings.decodeString("block_white", null))
            assertEquals(0L, ConnectTimeoutHelper.getLastConfigTime()) // the next call fetches again
        } finally {
            StandInBackend.start()
        }
    }

    @Test
    fun tokenIsFetchedWithEncryptedBody() {
        val calls = backend.tokenCalls
        // Stays null until the listener is called, so waitFor can poll for either answer.
        var answer: Boolean? = null
        repo.getToken(object : TokenInfoListener {
            override fun onSuccess() { answer = true }
            override fun onError() { answer = false }
        })
        waitFor { answer != null }
        // The backend answers 200 only to a body it can decrypt with the shared key.
        assertEquals(true, answer)
        // Checked as greater rather than equal, since other token requests may also reach the
        // backend meanwhile.
        assertTrue(backend.tokenCalls > calls)
        assertFalse(MeowData.configInfo.token.isNullOrEmpty())

        // A body the backend can't decrypt gets a non-200 status: the caller is told.
        backend.setSetting("encryptKey", "AnotherTokenKey1")
        try {
            answer = null
            repo.getToken(object : TokenInfoListener {
                override fun onSuccess() { answer = true }
                override fun onError() { answer = false }
            })
            waitFor { answer != null }
            assertEquals(false, answer)
        } finally {
            // Puts back the key that the app encrypts with, so later token requests succeed.
            backend.setSetting("encryptKey", AppConfig.encryptKey)
        }
    }

    @Test
    fun installInfoIsUploadedOnce() {
        val device = DeviceIdUtil.getDeviceId(app)
        // A lambda, so each call counts the uploads received so far for this device.
        val uploads = { backend.installs.count { it.getString("deviceId") == device } }
        // App.onCreate uploads unless an earlier test's App left MeowData's in-memory flag cleared.
        Thread.sleep(500)
        // If App.onCreate sent nothing, the flag is set again and the upload is started by hand.
        if (uploads() == 0) {
            MeowData.VPN_UPLOAD_TAG = true
            repo.updateIds()
        }
        // The default true in decodeBool means the check passes only once the app has actually
        // stored false for vpn_upload_tag.
        waitFor { uploads() == 1 && !MMKV.defaultMMKV().decodeBool("vpn_upload_tag", true) }
        assertEquals(AppConfig.appId, backend.installs.last { it.getString("deviceId") == device }.getString("appId"))
        repo.updateIds()
        settle()
        // The second updateIds sends nothing, since the stored tag is already false.
        assertEquals(1, uploads())
    }

    @Test
    fun readConfigDecryptsTheNodeConfigOnly() {
        val config = "client\ndev tun\nremote 127.0.0.2 1194\n"
        // A config encrypted with AppConfig.secretKey comes back unchanged.
        assertEquals(config, FileUtils.readConfig(StandInBackend.encrypt(config, AppConfig.secretKey)))
        assertNull(FileUtils.readConfig(null))
        // Null input and the literal "NULL" both give null.
        assertNull(FileUtils.readConfig("NULL"))
        assertNull(FileUtils.readConfig("bm90IGEgY29uZmln")) // "not a config", unencrypted
    }
}
