/*
 * Settings screen with four on/off toggles backed by the MMKV store "meow_vpn_settings". Each
 * toggle's stored boolean is read once during creation, defaulting to false, and drawn as an on or
 * off icon. A click flips the captured local flag, swaps the icon and writes the new value back
 * under the same key. The local vars are the only in-memory copy between clicks. The store is not
 * re-read while the page is open. Tapping the back row or receiving a PageFinishEvent closes the
 * page.
 */
package com.melnovio.meow.netproxy.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import com.melnovio.meow.netproxy.R
import com.tencent.mmkv.MMKV

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ActivityStack
import unnamed.PageFinishEvent

class MeowSettingActivity : MeowBaseActivity() {

    private var backLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_setting)
        // bindViews must run before initSwitches. Otherwise backLayout is still null, and the ?.
        // call would silently leave the back row without a listener.
        bindViews()
        initSwitches()
    }

    private fun bindViews() {
        backLayout = findViewById(R.id.ll_settings_back)
    }

    private fun initSwitches() {
        backLayout?.setOnClickListener { finish() }

        // All four keys live in this named instance. A key that was never written reads as false,
        // so a fresh install shows every toggle off.
        val prefs = MMKV.mmkvWithID("meow_vpn_settings")

        // These vars are captured by the click lambdas below, so each click changes the same value
        // that later clicks test. No click can arrive before initSwitches returns, so the
        // initial-icon branches further down still see the stored values.
        var allowPush = prefs.decodeBool("allow_push", false)
        var allowLan = prefs.decodeBool("allow_lan", false)
        var allowAutoConnect = prefs.decodeBool("allow_auto_connect", false)
        var allowAutoRetry = prefs.decodeBool("allow_auto_retry", false)

        // Each lookup is nullable. If the layout lacks an id, the ?. calls skip both the listener
        // and the icon for that toggle.
        val switch2: ImageView? = findViewById(R.id.iv_switch_2)
        val switch3: ImageView? = findViewById(R.id.iv_switch_3)
        val switch4: ImageView? = findViewById(R.id.iv_witch_4)
        val switch5: ImageView? = findViewById(R.id.iv_auto_retry_switch)

        // Example: allowLan true → set to false, ic_sw_off shown, then "allow_lan" = false
        // persisted. The UI changes before the store write on every click.
        switch2?.setOnClickListener {
            if (allowLan) {
                allowLan = false
                switch2?.setImageResource(R.drawable.ic_sw_off)

            } else {
                allowLan = true
                switch2?.setImageResource(R.drawable.ic_sw_on)
            }
            prefs.encode("allow_lan", allowLan)
        }
        switch5?.setOnClickListener {
            if (allowAutoRetry) {
                allowAutoRetry = false
                switch5?.setImageResource(R.drawable.ic_sw_off)
            } else {
                allowAutoRetry = true
                switch5?.setImageResource(R.drawable.ic_sw_on)
            }
            prefs.encode("allow_auto_retry", allowAutoRetry)
        }
        switch4?.setOnClickListener {
            if (allowAutoConnect) {
                allowAutoConnect = false
                switch4?.setImageResource(R.drawable.ic_sw_off)
            } else {
                allowAutoConnect = true
                switch4?.setImageResource(R.drawable.ic_sw_on)
            }
            prefs.encode("allow_auto_connect", allowAutoConnect)
        }

        // Setting the initial icon after attaching the listener is fine, since both happen before
        // any click can be delivered.
        if (allowLan) {
            switch2?.setImageResource(R.drawable.ic_sw_on)

        } else {
            switch2?.setImageResource(R.drawable.ic_sw_off)
        }
        switch3?.setOnClickListener {
            if (allowPush) {
                allowPush = false
                switch3?.setImageResource(R.drawable.ic_sw_off)
            } else {
                allowPush = true
                switch3?.setImageResource(R.drawable.ic_sw_on)
            }
            prefs.encode("allow_push", allowPush)
        }


        if (allowAutoRetry) {
            switch5?.setImageResource(R.drawable.ic_sw_on)
        } else {
            switch5?.setImageResource(R.drawable.ic_sw_off)
        }
        if (allowPush) {
            switch3?.setImageResource(R.drawable.ic_sw_on)
        } else {
            switch3?.setImageResource(R.drawable.ic_sw_off)
        }
        if (allowAutoConnect) {
            switch4?.setImageResource(R.drawable.ic_sw_on)
        } else {
            switch4?.setImageResource(R.drawable.ic_sw_off)
        }
    }


    /**
     * EventBus delivers this on the main thread, so finish() runs on the UI thread. Another
     * component can close this page by posting PageFinishEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        finish()
    }
}
