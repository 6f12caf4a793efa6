/*
 * Shows an about screen with the app version and a button that opens the privacy page, and keeps
 * the activity listed in ActivityStack from creation until destruction. onCreate sets the layout
 * before calling loadVersion and setupClickListeners, because both look up views by id. A
 * PageFinishEvent delivered on the main thread closes the screen.
 */
package com.melnovio.meow.netproxy.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melnovio.meow.netproxy.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivityStack
import unnamed.FileUtils
import unnamed.PageFinishEvent

class MeowAboutActivity : MeowBaseActivity() {
    lateinit var version: String

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onPrivacyClick(v: View) {
        MeowUrlActivity.start(this, getString(R.string.url_privacy))
    }

    fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.ll_back)
            .setOnClickListener { onBackClick(it) }

        // The ?. skips attaching the listener when the layout has no cl_1 view, while ll_back is
        // expected to exist.
        findViewById<ConstraintLayout>(R.id.cl_1)?.setOnClickListener {
            onPrivacyClick(it)
        }
    }

    fun loadVersion() {
        // If FileUtils.getVersionName throws, version falls back to "1.0.0", so the lateinit field
        // is always set before it is read below.
        version = try {
            FileUtils.getVersionName(this)
        } catch (e: Exception) {
            "1.0.0"
        }

        findViewById<TextView>(R.id.tv_version_app)?.apply {
            // For example, a version name of 2.3.1 is shown as "V2.3.1".
            text = "V" + version
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is added to ActivityStack here and removed again in onDestroy.
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_about)

        loadVersion()
        setupClickListeners()
    }

    public override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
    }

    public override fun onPause() {
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        finish()
    }
}
