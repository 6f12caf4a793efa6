/*
 * Checks the first start: the splash's loading animation plays its frame range, the splash then
 * opens the main screen and finishes itself, and by that time the config is saved and the backend
 * has been asked for a token. It also checks that the main thread kept its default priority after
 * the start-up work.
 */
package com.melnovio.meow.netproxy

import android.os.Process
import org.robolectric.RuntimeEnvironment
import com.airbnb.lottie.LottieAnimationView
import com.melnovio.meow.netproxy.ui.MeowActivity
import com.melnovio.meow.netproxy.ui.MeowStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.FileUtils

@RunWith(RobolectricTestRunner::class)
class AppStartTest : BackendTest() {
    @Test
    fun firstRunLoadsRemoteDataAndOpensMainScreen() {
        val app = RuntimeEnvironment.getApplication() as App
        val controller = Robolectric.buildActivity(MeowStartActivity::class.java).setup()
        val start = controller.get()
        val loading = start.findViewById<LottieAnimationView>(R.id.lv_loading)
        // Robolectric plays an endless animation only once, so the range it played is checked.
        waitFor { loading.composition != null && loading.frame > 0 }
        assertEquals(45.99f, loading.maxFrame, 0.01f)

        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent that the wait only peeked at.
        assertEquals(MeowActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
        assertTrue(FileUtils.isConfigReady(app))
        assertTrue(backend.tokenCalls > 0)
        // The delayed init ran by then, and the main thread kept its priority.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()))
        // Destroys the splash so its page is gone before the next test.
        controller.destroy()
    }
}
