/*
 * Launch screen that loops a loading animation while deciding where the app goes next. If
 * FileUtils reports the config is not ready, the ConnectPresenter is asked to connect, and this
 * class posts no navigation. Otherwise the saved node fields in MMKV "meow_connection_data" are
 * copied into App. The page then either opens MeowNewActivity while consent is pending, or posts a
 * 10-second delayed jump to MeowActivity. A SettingsEvent re-arms that delay or closes the page.
 * onDestroy clears pending posts, and hasNavigated keeps navigateToMain to one run.
 */
package com.melnovio.meow.netproxy.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.airbnb.lottie.LottieAnimationView
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.meowdatacfg.ConnectRepository
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository
import com.tencent.mmkv.MMKV

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ActivityStack
import unnamed.ConnectPresenter
import unnamed.ConnectTimeoutHelper
import unnamed.FileUtils
import unnamed.SettingsEvent
import unnamed.StatusCallback

class MeowStartActivity : MeowBaseActivity() {

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. Activities are
     * instantiated on the main thread, so the posted runnables run there.
     */
    private var handler = DelayHandler()
    private var presenter: ConnectPresenter? = null

    /**
     * Set on the first navigateToMain call, so a second scheduled post returns early and
     * MeowActivity is not started twice.
     */
    private var hasNavigated = false

    @SuppressLint("HandlerLeak")
    class DelayHandler : Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_meow_start)

        // Setup visuals
        startLoadingAnimation()

        // Start the logic
        routeNext()
    }

    private fun startLoadingAnimation() {
        val animationView = findViewById<LottieAnimationView>(R.id.lv_loading)
        // Only frames 0 to 45 of the Lottie composition are played, repeated.
        animationView?.setMinAndMaxFrame(0, 45)
        animationView?.loop(true)
        animationView?.playAnimation()
    }

    private fun routeNext() {
        // Created before branching, so the connect call and the later disconnect calls both use
        // this one presenter.
        presenter = ConnectPresenter(this, ConnectRepository.getInstance(), MeowConfigRepository.getInstance(App.instance))

        if (!FileUtils.isConfigReady(App.instance)) {
            // No navigation is posted in this branch. From this class, only an accepted
            // SettingsEvent later schedules one.
            presenter?.connect(this)
        } else {
            val kv = MMKV.mmkvWithID("meow_connection_data")
            // A missing key returns the literal text "NULL", which is then copied into App. The
            // null checks only satisfy the nullable return type.
            val nodeId = kv.decodeString("id", "NULL")
            val serverId = kv.decodeString("server_id", "NULL")
            val city = kv.decodeString("city", "NULL")
            val image = kv.decodeString("image", "NULL")
            if (nodeId != null) { App.nodeId = nodeId }
            if (serverId != null) { App.nodeServerId = serverId }
            if (city != null) { App.nodeCity = city }
            if (image != null) { App.nodeImage = image }

            // Every status, including SUCCESS and ERROR, is handled by doing nothing.
            presenter?.setStatusListener(IgnoredStatusListener())

            // While consent is pending, the consent page opens at once and no delayed navigation is
            // set. If the launch throws, the connection is reset and this page closes.
            if (ConnectTimeoutHelper.isConsentPending()) {
                try {
                    val intent = Intent(this, MeowNewActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    MeowActivity.startMeow(App.instance)
                    presenter?.disconnect()
                    finish()
                }
            } else {
                scheduleNavigation()
            }
        }
    }

    private class IgnoredStatusListener : StatusCallback {
        override fun onStatusChanged(status: StatusCallback.Status) {
            when (status) {
                StatusCallback.Status.SUCCESS -> {}
                StatusCallback.Status.ERROR -> {}
                else -> {}
            }
        }
    }

    private fun scheduleNavigation() {
        // Wait 10 seconds before leaving the start screen
        handler.postDelayed({
            // The runnable holds this activity until it fires or onDestroy removes it.
            navigateToMain()
        }, 10000)
    }

    private fun navigateToMain() {
        // Example: two posts both fire. The first sets the flag and navigates, and the second
        // returns here.
        if (hasNavigated) return
        hasNavigated = true

        MeowActivity.startMeow(App.instance)
        // The main page is started before the presenter disconnects and this page finishes.
        presenter?.disconnect()
        finish()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
        // A page that is gone navigates no more.
        handler.removeCallbacksAndMessages(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(agreePrivacyEvent: SettingsEvent) {
        // Clearing before rescheduling leaves one pending post. Accepting at 3 s into an earlier
        // wait navigates 10 s after acceptance, not 7 s.
        if (agreePrivacyEvent.isAccepted) {
            // User agreed -> Resume navigation
            handler.removeCallbacksAndMessages(null)
            scheduleNavigation()
        } else {
            // User disagreed -> Close
            finish()
        }
    }

    /**
     * super is not called, so the system back action cannot close the launch screen.
     */
    override fun onBackPressed() {
        // Do nothing
    }
}
