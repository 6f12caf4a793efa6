/*
 * Shown after a connection attempt fails, with back, retry and change-server actions. Retry posts
 * a ServerRetryEvent through ActivityStack and closes the screen. Change-server opens
 * MeowServersActivity and closes this one. onCreate resets ConnectTimeoutHelper. bindViews must
 * run before setupListeners, because the listeners are attached to the fields it fills.
 */
package com.melnovio.meow.netproxy.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melnovio.meow.netproxy.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivityStack
import unnamed.ConnectTimeoutHelper
import unnamed.PageFinishEvent
import unnamed.ServerRetryEvent

class MeowFailedActivity : MeowBaseActivity() {

    var backLayout: LinearLayout? = null
    var retryView: TextView? = null
    var changeNodeView: TextView? = null

    fun bindViews() {
        backLayout = findViewById(R.id.ll_back)
        retryView = findViewById(R.id.tv_retry_connect)
        changeNodeView = findViewById(R.id.tv_change_node)
        val adLayout: FrameLayout? = findViewById(R.id.adview_group)
    }

    fun setupListeners() {
        backLayout?.setOnClickListener { onBackClick(it) }
        // The !! throws if the layout lacks these views, whereas a missing back view is skipped by
        // ?.
        changeNodeView!!.setOnClickListener { onChangeNodeClick(it) }
        retryView!!.setOnClickListener { onRetryClick(it) }
    }

    fun initAds() {
        ConnectTimeoutHelper.reset()
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onRetryClick(v: View) {
        // The event is posted through ActivityStack first, and this screen then closes.
        ActivityStack.getInstance().postEvent(ServerRetryEvent())
        finish()
    }

    private fun onChangeNodeClick(v: View) {
        // Finishing after starting the server list removes this screen from the back stack, so
        // pressing back from that list does not return here.
        startActivity(Intent(this, MeowServersActivity::class.java))
        finish()
    }

    fun releaseResources() {
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_server_failed)

        bindViews()
        setupListeners()
        initAds()
    }

    public override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
        releaseResources()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        finish()
    }
}
