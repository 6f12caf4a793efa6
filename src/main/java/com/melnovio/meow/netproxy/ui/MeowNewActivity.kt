/*
 * Shows a consent screen that the user must answer with accept or close, since back presses are
 * ignored. Accept clears the pending-consent flag in ConnectTimeoutHelper, and close leaves it as
 * it was. Both buttons post a SettingsEvent through ActivityStack with isAccepted set to match,
 * then finish the screen.
 */
package com.melnovio.meow.netproxy.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.melnovio.meow.netproxy.R

import unnamed.ActivityStack
import unnamed.ConnectTimeoutHelper
import unnamed.SettingsEvent

class MeowNewActivity : MeowBaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        bindViews()
    }
    
    private fun bindViews() {
        findViewById<LinearLayout>(R.id.ll_close)?.setOnClickListener { onCloseClick(it) }
        findViewById<Button>(R.id.btn_accept)?.setOnClickListener { onAcceptClick(it) }
    }

    override fun onBackPressed() {
        // Back is ignored; the user has to accept or close.
    }

    private fun onAcceptClick(view: View) {
        // Consent is saved before listeners learn of the choice.
        ConnectTimeoutHelper.setConsentPending(false)

        val event = SettingsEvent()
        event.isAccepted = true
        ActivityStack.getInstance().postEvent(event)
        
        finish()
    }

    private fun onCloseClick(view: View) {
        // Close posts isAccepted false but leaves the pending-consent flag set.
        val event = SettingsEvent()
        event.isAccepted = false
        ActivityStack.getInstance().postEvent(event)
        
        finish()
    }
}
