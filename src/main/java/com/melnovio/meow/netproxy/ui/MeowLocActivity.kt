/*
 * Shows the device's public address and location details fetched through MeowConfigRepository, and
 * centres an embedded Google Maps page on the returned coordinates. onCreate runs the steps in
 * order: the repository and the view fields must be set before loadLocalInfo, because every update
 * goes through nullable fields that are skipped while unset. loadLocalInfo reads the saved server
 * name from MMKV and picks what to request from App.connectionState. Its success callback fills
 * the text views and loads the map URL. After loading, the WebView strips the page down to its map
 * and swallows all touches, so the map stays a static picture, while the refresh button repeats
 * the lookup.
 */
package com.melnovio.meow.netproxy.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.meowdatacfg.LocalInfo
import com.melnovio.meow.netproxy.meowdatacfg.MeowConfigRepository
import com.tencent.mmkv.MMKV

import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ActivityStack
import unnamed.AppConfig.ConnectState
import unnamed.LocalInfoListener
import unnamed.PageFinishEvent

class MeowLocActivity : MeowBaseActivity() {

    private var configRepository: MeowConfigRepository? = null

    private var ipView: TextView? = null
    private var flagView: ImageView? = null
    private var cityView: TextView? = null
    private var countryView: TextView? = null
    private var regionView: TextView? = null
    private var latitudeView: TextView? = null
    private var longitudeView: TextView? = null
    private var loadingBar: ProgressBar? = null
    private var backLayout: LinearLayout? = null
    private var refreshButton: ImageView? = null
    private var webView: WebView? = null

    /**
     * Filled by String.format with "latitude,longitude"; the zoom level is fixed at 12.
     */
    private val mapUrlTemplate = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12"

    /**
     * In the loaded page, after 500 ms it clicks the my-location button; after 2000 ms it hides
     * every body>div>div except the one with class map, which is shown with its transform and size
     * limits cleared so it fills the view.
     */
    private val pageScript = "javascript:setTimeout(function(){document.querySelector('div.ml-my-location-fab > div > div > div').click()},500);setTimeout(function(){document.querySelectorAll('body>div>div').forEach(function(value){if(value.className != 'map'){value.style.display='none'}else{value.style.display='block';value.style.transform='none';value.style.maxWidth='none';value.style.maxHeight='none';}})},2000);"

    fun initState() {
    }

    fun initConfigRepository() {
        val vpnConfig = App.instance
        this.configRepository = MeowConfigRepository.getInstance(vpnConfig)
    }

    fun loadLocalInfo() {
        val serverName: String?
        val imageCode: String?
        val mmkv = MMKV.mmkvWithID("meow_connection_data")
        // "NULL" is the default when a key is absent from the meow_connection_data store, so a
        // missing value arrives as that literal text rather than as null.
        val savedServerName = mmkv.decodeString("server_name", "NULL")
        val image = mmkv.decodeString("image", "NULL")
        if (image == null) {
            imageCode = null
        } else {
            imageCode = image.lowercase(Locale.getDefault())
        }
        // The saved server name is passed on only while connected; in any other state the
        // repository is asked with an empty string. The flag view ends hidden on both branches
        // below.
        if (App.connectionState == ConnectState.CONNECTED) {
            // The match ignores case, so a stored "null" also counts as missing, and the address
            // row stays hidden until the callback supplies an IP.
            if ("NULL".equals(savedServerName, ignoreCase = true) || "NULL".equals(imageCode, ignoreCase = true)) {
                flagView?.visibility = View.GONE
                ipView?.visibility = View.GONE
            }
            else {
                ipView?.text = savedServerName
                ipView?.visibility = View.VISIBLE
                flagView?.visibility = View.GONE
            }
            serverName = savedServerName
        } else {
            serverName = ""
        }
        // With no repository nothing is requested and the views keep their current text; onError
        // leaves the screen unchanged.
        configRepository?.getLocalInfo(serverName, object : LocalInfoListener {
            override fun onSuccess(localInfo: LocalInfo) {
                // A returned IP replaces the server name shown earlier; with no IP the row is
                // hidden.
                if (localInfo.localInfoFromMain.ip != null) {
                    ipView?.text = localInfo.localInfoFromMain.ip
                    ipView?.visibility = View.VISIBLE
                } else {
                    ipView?.visibility = View.GONE
                }
                cityView?.text = localInfo.localInfoFromMain.city
                countryView?.text = localInfo.localInfoFromMain.country
                regionView?.text = localInfo.localInfoFromMain.region
                latitudeView?.text = localInfo.localInfoFromMain.latitude
                longitudeView?.text = localInfo.localInfoFromMain.longitude
                if (webView != null) {
                    // For latitude "48.85" and longitude "2.35" the URL ends in
                    // center=48.85,2.35&zoom=12.
                    val url = String.format(
                        mapUrlTemplate,
                        localInfo.localInfoFromMain.latitude + "," + localInfo.localInfoFromMain.longitude
                    )
                    webView?.loadUrl(url)
                }
            }

            override fun onError() {
            }
        })
    }

    fun initViews() {
        this.ipView = findViewById(R.id.tv_ip)
        this.flagView = findViewById(R.id.iv_flag)
        this.cityView = findViewById(R.id.tv_city)
        this.countryView = findViewById(R.id.tv_country)
        this.regionView = findViewById(R.id.tv_region)
        this.latitudeView = findViewById(R.id.tv_latitude)
        this.longitudeView = findViewById(R.id.tv_longitude)
        this.loadingBar = findViewById(R.id.pb_loading)
        this.backLayout = findViewById(R.id.ll_back)
        this.refreshButton = findViewById(R.id.iv_refresh)
        val mapLayout = findViewById<LinearLayout>(R.id.ll_map)
        // An exception here is swallowed; if it happens during construction, webView stays null,
        // no map is added and loadLocalInfo skips loading a URL.
        try {
            this.webView = WebView(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            val settings = webView?.settings
            settings?.javaScriptEnabled = true
            // LOAD_NO_CACHE makes every refresh fetch the map again.
            settings?.cacheMode = WebSettings.LOAD_NO_CACHE
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Hides the loading bar at full progress; onPageFinished hides it as well,
                    // whichever runs first.
                    if (newProgress == 100) loadingBar?.visibility = ViewGroup.GONE
                }
            }
            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    loadingBar?.visibility = ViewGroup.GONE
                    // pageScript is injected after every finished load, including each refresh;
                    // the empty callback discards its result.
                    webView?.evaluateJavascript(pageScript) {}
                }
            }
        } catch (e: Exception) {
        }
        webView?.let { mapLayout.addView(it) }
        mapLayout.setOnClickListener { }
        // Returning true consumes every touch on the container, and the WebView does the same
        // below, so the map cannot be panned or zoomed.
        mapLayout.setOnTouchListener { _, _ -> true }
        backLayout?.setOnClickListener {
            val connectState = App.connectionState
            var shouldStop = true
            if (connectState != ConnectState.CONNECTING) {
                shouldStop = false
            }
            finish()
        }
        refreshButton?.setOnClickListener {
            loadLocalInfo()
        }
        webView?.setOnClickListener {  }
        webView?.setOnTouchListener { _, _ -> true }
    }

    fun initExtras() {
    }

    override
    fun onBackPressed() {
        super.onBackPressed()
        val connectState = App.connectionState
        var shouldStop = true
        if (connectState != ConnectState.CONNECTING) {
            shouldStop = false
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added to ActivityStack here and removed in onDestroy, so the stack holds this activity
        // only while it is alive.
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_loc)
        initState()
        initConfigRepository()
        initViews()
        loadLocalInfo()
        initExtras()
    }

    override
    fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
    }

    /**
     * When a PageFinishEvent is delivered, on the main thread, the screen closes with result code
     * 281 for the caller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        setResult(281)
        finish()
    }
}
