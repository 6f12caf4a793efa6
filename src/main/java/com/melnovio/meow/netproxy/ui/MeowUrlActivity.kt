/*
 * In-app browser page. start() launches it with the URL in the "intent_url" extra. onCreate builds
 * a WebView in code, keeps link navigation inside it, starts loading the URL and adds the view to
 * weburl_content. Any exception during setup is printed and the page stays without web content.
 * onDestroy destroys the WebView.
 */
package com.melnovio.meow.netproxy.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.melnovio.meow.netproxy.R


class MeowUrlActivity : MeowBaseActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meow_urls)

        setupExtras()
        setupWebView()
    }

    private fun setupExtras() {

    }

    private fun setupWebView() {
        val backLayout = findViewById<LinearLayout>(R.id.ll_links_back)
        backLayout?.setOnClickListener { finish() }
        val urlIntent = intent

        try {
            webView = WebView(this)
            // Loading the URL here and returning true keeps clicked links inside this view instead
            // of handing them to another app.
            webView!!.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    webView?.loadUrl(url)
                    return true
                }
            }

            // --- Settings ---
            val settings = webView!!.settings
            settings.setDisplayZoomControls(false)
            settings.setAllowFileAccess(true)
            settings.setSupportZoom(true)
            settings.setJavaScriptEnabled(true)
            settings.setUseWideViewPort(true)

            val targetUrl = urlIntent.getStringExtra(INTENT_URL)
            // If the extra is absent, !! throws, the catch below prints it, and the view is never
            // added to the layout.
            webView!!.loadUrl(targetUrl!!)

            val webContent = findViewById<LinearLayout>(R.id.weburl_content)
            // The view is attached after loading has started. If weburl_content is missing, the
            // WebView loads but is never shown.
            webContent?.addView(webView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView created in setupWebView. It stays null if construction failed.
        webView?.let { it.destroy() }
    }

    companion object {
        private const val INTENT_URL: String = "intent_url"
        fun start(context: Context, pageUrl: String) {
            try {
                val intent = Intent(context, MeowUrlActivity::class.java)
                // NEW_TASK lets callers pass a non-Activity context such as the application.
                // Exceptions from startActivity are swallowed, so the caller gets no signal on
                // failure.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(INTENT_URL, pageUrl)
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }
}
