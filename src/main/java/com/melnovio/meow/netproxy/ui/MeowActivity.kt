/*
 * Drives the home screen of an OpenVPN-based proxy client. A tap or an event bus message moves the
 * shared App.connectionState through DISCONNECTED, CONNECTING and CONNECTED. On the way it asks
 * HomeViewModel for a config through a ConnectCallback, then turns the returned text into a
 * VpnProfile that OpenVpnApi starts. Progress comes back through VpnStatus: updateState moves the
 * state to CONNECTED or DISCONNECTED, updateByteCount shows traffic, and the view model's LiveData
 * drive the Lottie animations and the timer text. A 60 s CountDownTimer ends attempts that never
 * connect, while the mConnecting flag and a 2000 ms Handler delay hold back new work during a user
 * stop.
 */
package com.melnovio.meow.netproxy.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.airbnb.lottie.LottieAnimationView
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.meowdatacfg.ConnectRepository
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNServiceMeow
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import per.goweii.anylayer.AnyLayer
import per.goweii.anylayer.Layer
import unnamed.ActivityStack
import unnamed.AppConfig
import unnamed.ConnectCallback
import unnamed.ConnectTimeoutHelper
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import unnamed.HomeViewModel
import unnamed.LogUtils
import unnamed.ServerConnectedEvent
import unnamed.ServerReconnectEvent
import unnamed.ServerRestoreEvent
import unnamed.ServerRetryEvent
import unnamed.ServerUpdateEvent
import unnamed.UpdateStatusCallback
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Listens to VpnStatus for byte counts and state changes. The state listener is added only after
 * homeViewModel and the timer exist, and both listeners are removed in onDestroy.
 */
class MeowActivity : MeowBaseActivity(), View.OnClickListener, VpnStatus.ByteCountListener,
    VpnStatus.StateListener {

    companion object {
        /**
         * Request code for the system VPN consent screen started in connectVpnConfig;
         * onActivityResult matches on it.
         */
        val REQUEST_VPN = 0x101

        /**
         * The message initHome posts 2000 ms after launch when the auto_connect extra is set; its
         * handler runs connectVpn.
         */
        val MSG_AUTO_CONNECT = 0x103

        val MSG_RETRY = 0x104
        val MSG_REFRESH = 0x105
        /**
         * Lives in the companion, so every instance shares it. Each onCreate replaces it in
         * initTimeOutTimer, and every method that starts or cancels it relies on that having run
         * first.
         */
        lateinit var timeOutTimer: CountDownTimer
        /**
         * Config text from the latest callback result, kept so onActivityResult can resume after
         * the consent screen. The text "NULL" marks that no result has arrived, and
         * connectVpnConfig treats it as a stop. A null result makes onActivityResult reset without
         * a failure.
         */
        var pendingConfig: String? = "NULL"

        /**
         * Can be called from any Context, which is why FLAG_ACTIVITY_NEW_TASK is added. The
         * auto_connect extra copies allow_auto_connect from the meow_vpn_settings store, false
         * when unset, and initHome reads it back. A failed launch is swallowed.
         */
        fun startMeow(context: Context) {
            try {
                val intent = Intent(context, MeowActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("auto_connect", MMKV.mmkvWithID("meow_vpn_settings").decodeBool("allow_auto_connect", false))
                context.startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Rebuilt on every tunnel start from the parsed config, then re-read from ProfileManager by
     * the name OPEVPN. The disconnect paths look it up again by that name before removing it.
     */
    lateinit var vpnProfile: VpnProfile
    /**
     * True only while a user stop is pending. updateConnectState's CONNECTED branch sets it and
     * delayedConnectCheck clears it 2000 ms later. While it is true, updateConnectState and the
     * event handlers return at once.
     */
    private var mConnecting = false
    /**
     * Binder to OpenVPNServiceMeow, set through mVpnConnection. When it is null, the disconnect
     * paths fall back to the static OpenVPNServiceMeow.stopVPN.
     */
    private var vpnService: IOpenVPNServiceInternal? = null
    /**
     * Set by the ServerReconnectEvent handler. The next DISCONNECTED view state then hands a
     * ServerConnectedEvent to ActivityStack instead of playing the idle animation, and clears this
     * flag.
     */
    private var reconnecting = false
    /**
     * Set when the timeout timer expires. The following NOPROCESS state then reports status 3 with
     * reason OPEN_TIME_OUT instead of status 2; the report's completion clears it.
     */
    private var openTimeOut = false
    /**
     * Set by a passing tap and by server events. On the next first CONNECTED state it turns on the
     * view model's speed run; in delayedConnectCheck it reloads the server list instead. Either
     * path clears it.
     */
    private var needRefresh = false
    private lateinit var homeViewModel: HomeViewModel
    lateinit var profileManager: ProfileManager
    /**
     * False from initHome until the first refreshServerInfo call, which copies the node fields
     * from App once per creation.
     */
    private var canPerformOperations = false
    /**
     * Shared by both connect controls and also stamped by connectWithCallback. A tap within 1000
     * ms of either a passing tap or the start of an attempt is ignored.
     */
    private var mLastClickTime: Long = 0
    private lateinit var customReceiver: CustomReceiver

    /**
     * Local copy of the selected node: filled from App on the first resume, or from the
     * meow_connection_data store on server events, and "NULL" until then. showReconnectDialog
     * compares nodeId with the saved id.
     */
    private var nodeId: String = "NULL"
    private var serverId: String = "NULL"
    private var cityName: String = "NULL"
    private var imageUrl: String = "NULL"

    /**
     * Callbacks whose results are still awaited. Each removes itself in onResult;
     * resetConnectionState marks all remaining ones cancelled and empties the list.
     */
    private val mCallbacks = ArrayList<ConnectCallback>()

    /**
     * Bound to the looper of the thread that builds the activity. updateConnectState's stop branch
     * and onDestroy clear all of its pending work, which also drops a queued auto-connect.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                REQUEST_VPN -> {
                    removeMessages(REQUEST_VPN)
                }

                MSG_AUTO_CONNECT -> {
                    // Removing first drops any duplicate auto-connect still queued, so one batch
                    // of posts gives one connectVpn call.
                    removeMessages(MSG_AUTO_CONNECT)
                    connectVpn()
                }

                MSG_RETRY -> {
                    removeMessages(MSG_RETRY)
                }

                MSG_REFRESH -> {
                    removeMessages(MSG_REFRESH)
                }
            }
        }
    }

    /**
     * Bound in initVpnService and again before each tunnel start. Both callbacks only swap the
     * vpnService reference.
     */
    private val mVpnConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service))
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            setVpnService(null)
        }
    }

    fun setVpnService(internal: IOpenVPNServiceInternal?) {
        vpnService = internal
    }

    /**
     * The byte count listener is added before the views are bound; updateByteCount copes through
     * its null-safe lookups. initHome then creates the view model and the timeout timer that later
     * callbacks use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meow)
        ActivityStack.getInstance().addActivity(this)
        VpnStatus.addByteCountListener(this)
        needRefresh = false
        initPlaceholder()
        bindViews()
        initHome()
    }

    /**
     * Used by the receiver for a home_broadcast of type 1, and for the home key during an attempt.
     * It marks DISCONNECTED before calling forceDisconnect, which repeats those steps and also
     * stops the tunnel.
     */
    private fun resetToDisconnected() {
        homeViewModel.setStartEnabled(false)
        homeViewModel.setConnecting(false)
        homeViewModel.setSpeedVisible(false)
        homeViewModel.setRefreshing(true)
        App.connectionState = AppConfig.ConnectState.DISCONNECTED
        homeViewModel.setStatusDisconnected()
        homeViewModel.updateView()
        timeOutTimer.cancel()
        forceDisconnect()
    }

    /**
     * The timer and the service binding are set up before loadData and the observers. This way the
     * state listener added in initVpnService never meets an uninitialised timer.
     */
    private fun initHome() {
        canPerformOperations = false
        customReceiver = CustomReceiver()
        val intentFilter = IntentFilter().apply {
            addAction("home_broadcast")
            addAction("meow_proxy_connect_time_broadcast")
            addAction("home_broadcast_stop")
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }
        // The receiver is registered as not exported, so only broadcasts from within the app reach
        // it.
        // (androidx.core 1.6 has no ContextCompat.registerReceiver with flags.)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(customReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(customReceiver, intentFilter)
        }
        homeViewModel = HomeViewModel(this, ConnectRepository.getInstance())

        initTimeOutTimer()
        initVpnService()

        homeViewModel.loadData()

        // A missing intent or a missing extra counts as false.
        val autoConnect = intent?.getBooleanExtra("auto_connect", false) == true

        // No auto-connect when a tunnel is already up. The request goes through mHandler with a
        // 2000 ms delay, so onDestroy or a user stop can still drop it.
        if (autoConnect && App.connectionState != AppConfig.ConnectState.CONNECTED) {
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT, 2000)
        }

        observeHomeData()
        homeViewModel.updateView()
    }

    fun initPlaceholder() {
    }

    /**
     * The server row and the server name both open the server list. Both connect controls share
     * the 1000 ms tap throttle.
     */
    private fun bindViews() {
        bindDrawerClicks()

        findViewById<ImageView>(R.id.iv_menu_left)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_menu_right)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.cl_server)?.setOnClickListener {
            try {
                startActivity(Intent(this, MeowServersActivity::class.java))
            } catch (_: Exception) {
            }
        }
        findViewById<TextView>(R.id.tv_server_name)?.setOnClickListener {
            try {
                startActivity(Intent(this, MeowServersActivity::class.java))
            } catch (_: Exception) {
            }
        }
        findViewById<LottieAnimationView>(R.id.lv_anim)?.setOnClickListener {
            // Example: with mLastClickTime at 10000, a tap at 10800 is ignored because 800 is not
            // above 1000, while a tap at 11200 runs connectVpn. needRefresh is set only for taps
            // that pass.
            if (System.currentTimeMillis() - mLastClickTime > 1000) {
                needRefresh = true
                mLastClickTime = System.currentTimeMillis()
                connectVpn()
            }
        }
        findViewById<ImageView>(R.id.iv_connected)?.setOnClickListener {
            if (System.currentTimeMillis() - mLastClickTime > 1000) {
                needRefresh = true
                mLastClickTime = System.currentTimeMillis()
                connectVpn()
            }
        }
    }

    /**
     * Each drawer entry closes the drawer after acting. Entries that start an activity inside a
     * try close it only if the start did not throw. findViewById here is not null-safe, so every
     * listed id must exist in the layout.
     */
    private fun bindDrawerClicks() {
        val id = arrayOf(
            R.id.ll_drawer_back, R.id.ll_privacy, R.id.ll_speed_test, R.id.ll_help, R.id.ll_share,
            R.id.ll_rate, R.id.ll_about, R.id.ll_setting, R.id.ll_feedback
        )
        for (i in id.indices) {
            findViewById<View>(id[i]).setOnClickListener { view ->
                val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                when (view.id) {
                    R.id.ll_drawer_back -> {
                        drawerLayout.closeDrawers()
                    }

                    R.id.ll_privacy -> {
                        val url: String = getString(R.string.url_privacy)
                        MeowUrlActivity.start(this, url)
                        drawerLayout.closeDrawers()
                    }

                    // The speed test entry opens the same server list as the server row.
                    R.id.ll_speed_test -> {
                        try {
                            startActivity(Intent(this, MeowServersActivity::class.java))
                            drawerLayout.closeDrawers()
                        } catch (_: Exception) {
                        }
                    }

                    R.id.ll_help -> {
                        val url: String = getString(R.string.url_help)
                        MeowUrlActivity.start(this, url)
                        drawerLayout.closeDrawers()
                    }

                    R.id.ll_feedback -> {
                        try {
                            startActivity(Intent(this, MeowMsgActivity::class.java))
                            drawerLayout.closeDrawers()
                        } catch (_: Exception) {
                        }
                    }

                    // Shares plain text through a system chooser; if no app can take it the
                    // exception is swallowed and the drawer stays open.
                    R.id.ll_share -> {
                        try {
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.type = "text/plain"
                            intent.putExtra(
                                Intent.EXTRA_TEXT, getString(R.string.main_share_text)
                            )
                            val chooser = Intent.createChooser(
                                intent, getString(R.string.main_share_subject)
                            )
                            startActivity(chooser)
                            drawerLayout.closeDrawers()
                        } catch (_: Exception) {
                        }
                    }

                    R.id.ll_rate -> {
                        FileUtils.openStoreListing(this)
                        drawerLayout.closeDrawers()
                    }

                    R.id.ll_about -> {
                        val intent = Intent(this, MeowAboutActivity::class.java)
                        try {
                            startActivity(intent)
                            drawerLayout.closeDrawers()
                        } catch (_: Exception) {
                        }
                    }

                    R.id.ll_setting -> {
                        try {
                            startActivity(Intent(this, MeowSettingActivity::class.java))
                            drawerLayout.closeDrawers()
                        } catch (_: Exception) {
                        }
                    }

                }
            }
        }
    }

    private fun observeHomeData() {
        homeViewModel.getStartEnabledLive().observe(this) { enabled ->
        }

        // Only a true value changes anything: it enables the connect button, the connected icon
        // and the server row. A false value leaves them as they were.
        homeViewModel.getConnectingLive().observe(this) { connecting ->
            if (connecting) {
                findViewById<LottieAnimationView>(R.id.lv_anim)?.isEnabled = connecting
                findViewById<ImageView>(R.id.iv_connected)?.isEnabled = connecting
                findViewById<ConstraintLayout>(R.id.cl_server)?.isEnabled = connecting
            }
        }

        // Same rule as the connecting observer, keyed on speed visibility.
        homeViewModel.getSpeedVisibleLive().observe(this) { visible ->
            if (visible) {
                findViewById<LottieAnimationView>(R.id.lv_anim)?.isEnabled = visible
                findViewById<ImageView>(R.id.iv_connected)?.isEnabled = visible
                findViewById<ConstraintLayout>(R.id.cl_server)?.isEnabled = visible
            }
        }

        // The emitted value is ignored, and the text comes from MeowData.StringCountDown. An empty
        // string or "null" is skipped, so the label keeps its last value. updateTimeText still
        // shows 00:00:00 unless connected.
        homeViewModel.countdown.observe(this) { timeStr ->
            if (!"".equals(MeowData.StringCountDown, ignoreCase = true)) {
                val temp = String.format(Locale.US, "%s", MeowData.StringCountDown)
                if (!TextUtils.isEmpty(temp) && !"null".equals(temp, ignoreCase = true)) {
                    updateTimeText(temp)
                }
            }
        }

        // Here updateView is called for the LiveData it returns. Other methods call it after
        // changing App.connectionState, and each emitted state chooses the time colour and the
        // animation.
        homeViewModel.updateView().observe(this) { state ->
            when (state) {
                AppConfig.ConnectState.CONNECTED -> {
                    updateTimeViews(AppConfig.ConnectState.CONNECTED)
                    showConnectedAnim()
                }

                AppConfig.ConnectState.DISCONNECTED -> {
                    updateTimeText("00:00:00")
                    updateTimeViews(AppConfig.ConnectState.DISCONNECTED)
                    // With reconnecting set, a disconnect is the middle of a node switch. The
                    // ServerConnectedEvent handed to ActivityStack is the event this class answers
                    // in onEventMessage by starting a new attempt.
                    if (!reconnecting) {
                        showDisconnectingAnim()
                    } else {
                        ActivityStack.getInstance().finishAll(ServerConnectedEvent())
                        reconnecting = false
                    }
                }

                AppConfig.ConnectState.CONNECTING -> {
                    updateTimeViews(AppConfig.ConnectState.CONNECTING)
                    showConnectingAnim()
                }

                else -> {}
            }
        }

        homeViewModel.getServerNameLive().observe(this) { nodeShow ->
        }
    }

    /**
     * Each animation helper first cancels and strips listeners, so switching states leaves no old
     * loop or listener running. Connecting loops frames 5 to 52 on the button and 48 to 92 on the
     * cat view.
     */
    private fun showConnectingAnim() {
        findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lv_anim)?.apply {
            visibility = View.VISIBLE
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(5, 52)
            loop(true)
            playAnimation()
        }
        findViewById<LottieAnimationView>(R.id.lv_anim_cat)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(48, 92)
            loop(true)
            playAnimation()
        }
    }

    /**
     * Plays the same frame ranges as connecting, once each, while updateConnectState waits 2000 ms
     * before tearing the tunnel down.
     */
    private fun showStoppingAnim() {
        findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lv_anim)?.apply {
            visibility = View.VISIBLE
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(5, 52)
            loop(false)
            playAnimation()
        }
        findViewById<LottieAnimationView>(R.id.lv_anim_cat)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(48, 92)
            loop(false)
            playAnimation()
        }
    }

    /**
     * Idle look: the button plays frames 0 to 3 once while the cat view loops frames 0 to 46.
     */
    private fun showDisconnectingAnim() {
        findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lv_anim)?.apply {
            visibility = View.VISIBLE
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(0, 3)
            loop(false)
            playAnimation()
        }
        findViewById<LottieAnimationView>(R.id.lv_anim_cat)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(0, 46)
            loop(true)
            playAnimation()
        }
    }

    /**
     * Any call outside the CONNECTED state shows 00:00:00, whatever text is passed.
     */
    private fun updateTimeText(
        newTemp: String
    ) {
        if (App.connectionState == AppConfig.ConnectState.CONNECTED) {
            findViewById<TextView>(R.id.tv_time)?.text = newTemp
        } else {
            findViewById<TextView>(R.id.tv_time)?.text = "00:00:00"
        }
    }

    /**
     * Colours the time label by state. Outside CONNECTED it also zeroes both speed labels;
     * CONNECTED resets only the time and leaves the speeds for updateByteCount to fill.
     */
    private fun updateTimeViews(state: AppConfig.ConnectState) {
        when (state) {
            AppConfig.ConnectState.CONNECTED -> {
                findViewById<TextView>(R.id.tv_time)?.setTextColor(
                    App.instance.resources.getColor(R.color.color_server_connected)
                )
                findViewById<TextView>(R.id.tv_time)?.text = "00:00:00"
            }

            AppConfig.ConnectState.DISCONNECTED -> {
                findViewById<TextView>(R.id.tv_time)?.setTextColor(
                    App.instance.resources.getColor(R.color.hint_color)
                )
                findViewById<TextView>(R.id.tv_speed_1)?.text = "0 B/s"
                findViewById<TextView>(R.id.tv_speed_2)?.text = "0 B/s"
            }

            AppConfig.ConnectState.CONNECTING -> {
                findViewById<TextView>(R.id.tv_time)?.setTextColor(
                    App.instance.resources.getColor(R.color.hint_color)
                )
                findViewById<TextView>(R.id.tv_time)?.text = "00:00:00"
                findViewById<TextView>(R.id.tv_speed_1)?.text = "0 B/s"
                findViewById<TextView>(R.id.tv_speed_2)?.text = "0 B/s"
            }

            else -> {}
        }
    }

    /**
     * Swaps the button animation for the static connected icon. The view is made INVISIBLE rather
     * than GONE, so it keeps its place in the layout.
     */
    private fun showConnectedAnim() {
        findViewById<ImageView>(R.id.iv_connected)?.visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.lv_anim)?.apply {
            visibility = View.INVISIBLE
            cancelAnimation()
            removeAllAnimatorListeners()
        }
        findViewById<LottieAnimationView>(R.id.lv_anim_cat)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
            setMinAndMaxFrame(97, 137)
            loop(true)
            playAnimation()
        }
    }

    /**
     * Runs on each resume and on each first CONNECTED or handled NOPROCESS state. Only the first
     * call after initHome copies the node from App and sets the server name. Later calls just
     * refresh the notification with the cached city, so a node change must come through the event
     * handlers, which set cityName themselves.
     */
    private fun refreshServerInfo() {
        if (!canPerformOperations) {
            canPerformOperations = true
            nodeId = App.nodeId
            serverId = App.nodeServerId
            cityName = App.nodeCity
            imageUrl = App.nodeImage
            findViewById<TextView>(R.id.tv_server_name)?.text = cityName
        }
        homeViewModel.showNotification(cityName, "")
    }

    fun getCity(): String {
        return cityName
    }

    /**
     * A 60 s limit checked about every second. Example: an attempt that has reached CONNECTED by
     * the tick near 7 s cancels the timer there, while one still not connected after 60 s reaches
     * onFinish.
     */
    private fun initTimeOutTimer() {
        try {
            timeOutTimer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (App.connectionState == AppConfig.ConnectState.CONNECTED) {
                        timeOutTimer?.cancel()
                    }
                }

                // Expiry counts as a failed attempt. resetConnectionState(true) cancels the
                // callbacks and stops the tunnel, openTimeOut is set for the later status report,
                // and the failed page is shown. An exception in these steps is swallowed inside
                // the timer callback.
                override fun onFinish() {
                    timeOutTimer?.cancel()
                    homeViewModel.setSpeedVisible(false)
                    try {
                        resetConnectionState(true)
                        openTimeOut = true
                        homeViewModel.showFailedActivity("")
                        ConnectTimeoutHelper.getInstance()
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The state listener is added here, after homeViewModel exists, because updateState calls into
     * it on VPN state changes.
     */
    private fun initVpnService() {
        try {
            homeViewModel.initialize()
            VpnStatus.addStateListener(this)
            val intent = Intent(this, OpenVPNServiceMeow::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            bindService(intent, mVpnConnection, BIND_AUTO_CREATE)
        } catch (e: Exception) {
        }
    }

    /**
     * Entry point for taps and auto-connect. Without a network it fails at once unless a tunnel is
     * up, so a connected tunnel can still be stopped offline. The country check then picks between
     * the stop dialog and updateConnectState.
     */
    private fun connectVpn() {
        val permitted = FileUtils.hasNetworkConnection(applicationContext)
        if (!permitted && App.connectionState != AppConfig.ConnectState.CONNECTED) {
            val message = getString(R.string.string_main_connect_failed)
            homeViewModel.showFailedActivity(message)
            return
        }

        val node = App
        // Clearing App.connected lets updateState treat the next CONNECTED state as the first one.
        node.connected = false
        node.needRefresh = true

        val countryCode = Locale.getDefault().country
        LogUtils.log("TAG_COUNTRY", "----${countryCode}")

        // Two country sources are checked: the locale's country and the code from FileUtils. Both
        // are lowercased for the comparison below.
        var country = FileUtils.getCountryCode(this)
        country = country.lowercase(Locale.getDefault())
        val storage = MMKV.mmkvWithID("meow_vpn_settings")

        // Missing keys read as "NULL" for the block list and "NA" for the whitelist. contains is a
        // plain substring test on these stored strings.
        val blockedCountries =
            storage.decodeString("block_country", "NULL").lowercase(Locale.getDefault())
        val whitelist = storage.decodeString("block_white", "NA")
        val deviceId = DeviceIdUtil.getDeviceId(this)
        val countryLower = countryCode.toString().lowercase(Locale.getDefault())
        // Blocked countries go to the view model unless the device is whitelisted
        val shouldProceed =
            (blockedCountries.contains(countryLower) || blockedCountries.contains(country)) &&
                    !whitelist.contains(deviceId)

        // Example: block_country "ir,cu" with a locale country of IR gives "ir", which is found.
        // So unless the whitelist text contains this device id, the stop dialog is shown and no
        // attempt starts.
        if (!shouldProceed) {
            updateConnectState()
        } else {
            homeViewModel.showStopDialog()
        }
    }

    /**
     * Acts on the current state: CONNECTED begins a delayed stop, DISCONNECTED begins an attempt
     * and CONNECTING cancels it. It returns at once while a stop is pending.
     */
    private fun updateConnectState() {
        if (mConnecting) return

        val node = App
        val currentState = node.connectionState

        when (currentState) {
            AppConfig.ConnectState.CONNECTED -> {
                try {
                    mConnecting = true
                    // Dropping all pending messages also drops a queued auto-connect, so only the
                    // delayed stop remains.
                    mHandler.removeCallbacksAndMessages(null)
                    // The stop itself happens in delayedConnectCheck, which clears mConnecting. If
                    // scheduling throws, the catch clears it here instead so taps are not blocked.
                    mHandler.postDelayed({ delayedConnectCheck() }, 2000)
                    showStoppingAnim()
                } catch (_: Exception) {
                    mConnecting = false
                }
            }

            AppConfig.ConnectState.DISCONNECTED -> {
                // The timer starts before the request, so a request that never answers also ends
                // in onFinish after 60 s.
                timeOutTimer?.start()
                homeViewModel.setConnecting(true)
                homeViewModel.setRefreshing(true)
                homeViewModel.setStartEnabled(true)
                MeowData.StringCountDown = "00:00:00"
                MeowData.StringCountDownForReport = "00:00:00"
                MeowData.LongCountDown = 0L
                node.connectionState = AppConfig.ConnectState.CONNECTING
                homeViewModel.updateView()
                // Reset to the "NULL" marker before requesting, so a consent result that arrives
                // before the new answer does not reuse an old config.
                pendingConfig = "NULL"
                // serverIndex becomes the mode that onResult switches on; only modes 0, 1 and 3
                // start a tunnel.
                connectWithCallback(node.serverIndex, true)
                homeViewModel.showNodeState()
            }

            // A tap during an attempt cancels it: the callbacks are marked cancelled, the tunnel
            // is stopped, and the view model is told the attempt was cancelled.
            AppConfig.ConnectState.CONNECTING -> {
                homeViewModel.setRefreshing(false)
                resetConnectionState(true)
                homeViewModel.setConnectCanceled(true)
            }

            else -> {}
        }
    }

    /**
     * Stamps mLastClickTime so taps in the next second are ignored, clears the countdown values,
     * and registers a fresh callback before asking the view model. showError controls only whether
     * a BUSYERROR result resets the screen.
     */
    private fun connectWithCallback(mode: Int, showError: Boolean) {
        mLastClickTime = System.currentTimeMillis()
        MeowData.LongCountDown = 0
        MeowData.StringCountDown = ""
        MeowData.StringCountDownForReport = ""

        val callback = object : ConnectCallback {
            private var cancelled = false

            override fun setCancelled(cancelled: Boolean) {
                this.cancelled = cancelled
            }

            override fun isCancelled(): Boolean {
                return cancelled
            }

            // Result of one config request. The callback first leaves mCallbacks, then stores the
            // config in pendingConfig even when it is null, so a later consent result sees the
            // latest answer. A non-null config clears App.requesting and starts the tunnel for
            // modes 0, 1 and 3.
            override fun onResult(code: Int?, config: String?, result: ConnectCallback.ConnectResult) {
                try {
                    if (mCallbacks.contains(this)) {
                        mCallbacks.remove(this)
                    }
                } catch (_: Exception) {
                }
                pendingConfig = config

                config?.let { configResponse ->
                    App.requesting = false
                    when (mode) {
                        0 -> {
                            LogUtils.log("FILE__AUTO", configResponse.length.toString())
                            connectVpnConfig(configResponse)
                        }

                        1 -> {
                            LogUtils.log("FILE__OP", configResponse.length.toString())
                            connectVpnConfig(configResponse)
                        }

                        3 -> {
                            LogUtils.log("FILE__OP_TCP", configResponse.length.toString())
                            connectVpnConfig(configResponse)
                        }
                    }
                }

                // BUSYERROR with showError set shows the failed page and returns the screen to
                // DISCONNECTED, stopping the timer.
                if (result == ConnectCallback.ConnectResult.BUSYERROR && showError) {
                    homeViewModel.showFailedActivity("")
                    homeViewModel.setConnecting(false)
                    homeViewModel.setRefreshing(true)
                    homeViewModel.setStartEnabled(false)
                    App.connectionState = AppConfig.ConnectState.DISCONNECTED
                    homeViewModel.updateView()
                    timeOutTimer.cancel()
                    ConnectTimeoutHelper.getInstance()
                }
            }
        }

        // Added before connect is called, so a result delivered during that call can still find
        // and remove it.
        mCallbacks.add(callback)
        homeViewModel.connect(mode, callback)
    }

    /**
     * Turns config text into the single saved profile and starts it; a null or "NULL" config stops
     * everything. If the system still needs VPN consent, the consent screen opens and
     * onActivityResult calls back here with pendingConfig once it is granted.
     */
    private fun connectVpnConfig(config: String?) {
        if (config == null || "NULL".equals(config, ignoreCase = true)) {
            forceDisconnect()
            return
        }
        val prepare = VpnService.prepare(App.instance)
        if (prepare != null) {
            try {
                startActivityForResult(prepare, REQUEST_VPN)
            } catch (_: Exception) {
            }
        } else {
            try {
                val intent = Intent(this, OpenVPNServiceMeow::class.java)
                intent.action = "de.blinkt.openvpn.START_SERVICE"
                // Binding again here makes vpnService available to the disconnect paths once the
                // service runs.
                bindService(intent, mVpnConnection, BIND_AUTO_CREATE)
            } catch (e: Exception) {
            }
            var bufferedReader: BufferedReader? = null
            try {
                // The reader is built over the UTF-8 bytes of the config. Failures in building or
                // parsing are swallowed, and the code carries on to convertProfile regardless.
                val inputStream: ByteArrayInputStream? = try {
                    ByteArrayInputStream(config.toByteArray(StandardCharsets.UTF_8))
                } catch (e: Exception) {
                    null
                }
                try {
                    bufferedReader = BufferedReader(
                        InputStreamReader(inputStream!!, StandardCharsets.UTF_8)
                    )
                } catch (e: Exception) {
                }
                val configParser = ConfigParser()
                try {
                    configParser.parseConfig(bufferedReader)
                } catch (e: Exception) {
                }
                vpnProfile = configParser.convertProfile()
                // Sets the library flag that makes the profile's app list a list of apps kept out
                // of the tunnel.
                vpnProfile.mAllowedAppsVpnAreDisallowed = true
                try {
                    // OPEVPN is the name every later lookup and removal uses.
                    vpnProfile.mName = "OPEVPN"
                } catch (e: Exception) {
                }
                val mmkv1 = MMKV.mmkvWithID("meow_vpn_settings")
                val allowLan = mmkv1.decodeBool("allow_lan", false)
                // Credentials come from MeowData rather than the config text.
                vpnProfile.mUsername = MeowData.FileUsername
                vpnProfile.mPassword = MeowData.FilePassword
                val list = vpnProfile.mConnections
                // If the profile has no connections, this throws. The outer catch then ends the
                // attempt without starting the tunnel and shows the failed page.
                val serverName = list[0].mServerName
                LogUtils.log("IP_Address_1", "------${vpnProfile.mConnections[0].mServerName}")
                // The first connection's server name is saved to meow_connection_data under
                // server_name.
                val km = MMKV.mmkvWithID("meow_connection_data")
                km.encode("server_name", serverName)
                // Local LAN access follows the allow_lan setting, false when unset.
                vpnProfile.mAllowLocalLAN = allowLan
                try {
                    val node = App
                    profileManager = ProfileManager.getInstance(node.instance)
                    // The profile is added and saved, then read back by name, so the copy that is
                    // checked is the one ProfileManager holds. Any exception in this block is
                    // swallowed, leaving the screen in CONNECTING until the timer expires.
                    profileManager.cleanProfile()
                    profileManager.addProfile(vpnProfile)
                    profileManager.saveProfileList(node.instance)
                    profileManager.saveProfile(node.instance, vpnProfile)
                    vpnProfile = profileManager.getProfileByName("OPEVPN")
                    // Only a profile whose check gives no_error_found is started, and startVpn is
                    // passed the config text itself. Otherwise the service is stopped and the
                    // state set to DISCONNECTED.
                    if (vpnProfile.checkProfile(node.instance) == R.string.no_error_found) {
                        LogUtils.log(
                            "IP_Address_2",
                            "------${vpnProfile.mConnections[0].mServerName}"
                        )
                        OpenVpnApi.startVpn(node.instance, config)
                    } else {
                        OpenVPNServiceMeow.stopVPN()
                        node.connectionState = AppConfig.ConnectState.DISCONNECTED
                    }
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
                // Reached when the profile has no connections or an earlier step throws outside
                // its own try: the tunnel is stopped and the failed page shown.
                forceDisconnect()
                homeViewModel.showFailedActivity("")
            }
        }
    }

    /**
     * When a binder is held, it stops the tunnel without setting App.connectionState, leaving the
     * DISCONNECTED state to updateState's NOPROCESS branch. The reconnect flow goes through this
     * path.
     */
    private fun disconnectVpn() {
        homeViewModel.setStatusDisconnected()
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        homeViewModel.setConnecting(false)
        homeViewModel.setRefreshing(true)
        homeViewModel.setStartEnabled(false)
        timeOutTimer.cancel()
        if (vpnService != null) {
            try {
                vpnService!!.stopVPN(true)
            } catch (e: RemoteException) {
            }
            try {
                val node = App
                profileManager = ProfileManager.getInstance(node.instance)
                // The OPEVPN profile is looked up and removed from ProfileManager after the stop
                // request.
                vpnProfile = profileManager.getProfileByName("OPEVPN")
                profileManager.removeProfile(node.instance, vpnProfile)
            } catch (e: Exception) {
            }
        } else {
            // Without a binder, the static stop is used and the controls and notification are
            // reset here directly.
            OpenVPNServiceMeow.stopVPN()
            homeViewModel.setStartEnabled(false)
            homeViewModel.setConnecting(false)
            homeViewModel.setSpeedVisible(false)
            homeViewModel.setRefreshing(true)
            homeViewModel.setStatusDisconnected()
            homeViewModel.showNotification(getCity(), "")
            timeOutTimer.cancel()
        }
    }

    /**
     * Like disconnectVpn, except it sets DISCONNECTED and calls updateView itself at once, so the
     * screen does not wait for a VPN state change. Used for bad configs, timeouts, cancels and
     * user stops.
     */
    private fun forceDisconnect() {
        homeViewModel.setStatusDisconnected()
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        homeViewModel.setConnecting(false)
        homeViewModel.setRefreshing(true)
        homeViewModel.setStartEnabled(false)
        val node = App
        node.connectionState = AppConfig.ConnectState.DISCONNECTED
        homeViewModel.updateView()
        timeOutTimer.cancel()

        val vpnSvc = vpnService
        if (vpnSvc != null) {
            try {
                vpnSvc.stopVPN(true)
            } catch (e: Exception) {
            }
            try {
                profileManager = ProfileManager.getInstance(node.instance)
                vpnProfile = profileManager.getProfileByName("OPEVPN")
                profileManager.removeProfile(node.instance, vpnProfile)
            } catch (e: Exception) {
            }
        } else {
            OpenVPNServiceMeow.stopVPN()
            homeViewModel.setStartEnabled(false)
            homeViewModel.setConnecting(false)
            homeViewModel.setSpeedVisible(false)
            homeViewModel.setRefreshing(true)
            node.connectionState = AppConfig.ConnectState.DISCONNECTED
            homeViewModel.updateView()
            homeViewModel.setStatusDisconnected()
            homeViewModel.showNotification(getCity(), "")
            timeOutTimer.cancel()
        }
    }

    /**
     * Writes App's current node to meow_connection_data, with serverId under both id and
     * server_id; nothing is written when serverId is empty. Used on ServerRestoreEvent, so the
     * stored choice matches the node in use again.
     */
    private fun saveConnectionInfo() {
        try {
            val node = App
            if (!TextUtils.isEmpty(node.serverId)) {
                val storage = MMKV.mmkvWithID("meow_connection_data")
                storage.encode("id", node.serverId)
                storage.encode("server_id", node.serverId)
                storage.encode("city", node.nodeCity)
                storage.encode("image", node.nodeImage)
                storage.encode("ip", node.proxyIp)
                storage.encode("server_delay", node.nodeDelay)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Asks before switching nodes while connected, and returns without a dialog when the saved id
     * is empty or equals nodeId. Example: with nodeId "12" and a saved id "15" it shows. Cancel
     * hands ServerRestoreEvent and OK hands ServerReconnectEvent to ActivityStack.finishAll, and
     * this class answers both in onEventMessage.
     */
    private fun showReconnectDialog() {
        val km = MMKV.mmkvWithID("meow_connection_data")
        val savedId = km.decodeString("id", "NULL")
        if (TextUtils.isEmpty(savedId)) return
        if (nodeId == savedId) return
        val dialog = AnyLayer.dialog(this).contentView(R.layout.layout_node_re_confirm)
        dialog.cancelableOnTouchOutside(true)
        dialog.cancelableOnKeyBack(true)
        dialog.backgroundColorRes(R.color.dialog_background)
        dialog.onClick(
            { layer: Layer, view: View ->
                ActivityStack.getInstance().finishAll(ServerRestoreEvent())
                dialog.dismiss()
            },
            R.id.tv_cancel
        )
        dialog.onClick(
            { layer: Layer, view: View ->
                try {
                    ActivityStack.getInstance().finishAll(ServerReconnectEvent())
                    dialog.dismiss()
                } catch (_: Exception) {
                    dialog.dismiss()
                }
            },
            R.id.tv_ok
        )
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        refreshServerInfo()
    }

    /**
     * Second half of the consent flow. RESULT_OK replays pendingConfig into connectVpnConfig for
     * every mode, and a null pendingConfig resets without a failure. Any other result counts as
     * refusal: the state becomes DISCONNECTED and the screen resets.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN) {
            when (resultCode) {
                RESULT_OK -> {
                    pendingConfig
                        ?: run {
                            resetConnectionState(false)
                            return
                        }
                    when (App.serverIndex) {
                        0 -> pendingConfig?.let {
                            connectVpnConfig(
                                pendingConfig
                            )
                        }

                        1 -> pendingConfig?.let { connectVpnConfig(pendingConfig) }
                        3 -> pendingConfig?.let {
                            connectVpnConfig(
                                pendingConfig
                            )
                        }

                        else -> pendingConfig?.let { connectVpnConfig(pendingConfig) }
                    }
                }

                else -> {
                    App.connectionState = AppConfig.ConnectState.DISCONNECTED
                    resetConnectionState(false)
                }
            }
        }
    }

    /**
     * Marks each outstanding callback cancelled, so isCancelled reports true to whoever holds it,
     * then empties the list. With reportFailure, modes 0, 1 and 3 also stop the tunnel through
     * forceDisconnect; without it the tunnel is left alone. Both branches return the controls to
     * idle and stop the timer.
     */
    private fun resetConnectionState(reportFailure: Boolean) {
        try {
            for (callback in mCallbacks) callback.setCancelled(true)
            mCallbacks.clear()
        } catch (_: Exception) {
        }

        if (reportFailure) {
            val mode = App.serverIndex
            when (mode) {
                0 -> forceDisconnect()
                1 -> forceDisconnect()
                3 -> forceDisconnect()
                else -> {}
            }
            homeViewModel.setStartEnabled(false)
            homeViewModel.setConnecting(false)
            homeViewModel.setSpeedVisible(false)
            homeViewModel.setRefreshing(true)
            homeViewModel.updateView()
            timeOutTimer.cancel()
        } else {
            homeViewModel.setStartEnabled(false)
            homeViewModel.setConnecting(false)
            homeViewModel.setSpeedVisible(false)
            homeViewModel.setRefreshing(true)
            homeViewModel.updateView()
            timeOutTimer.cancel()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The left icon toggles the drawer on cl_menu; the right icon opens MeowLocActivity.
     */
    override fun onClick(view: View) {
        if (view == findViewById<ImageView>(R.id.iv_menu_left)) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            if (!drawerLayout.isDrawerOpen(findViewById<View>(R.id.cl_menu))) {
                findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(findViewById<View>(R.id.cl_menu))
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(findViewById<View>(R.id.cl_menu))
            }
        } else if (view == findViewById<ImageView>(R.id.iv_menu_right)) {
            startActivity(Intent(this, MeowLocActivity::class.java))
        }
    }

    /**
     * All work is posted with runOnUiThread because it touches views and LiveData. Only the
     * CONNECTED and NOPROCESS states change anything.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        runOnUiThread {
            val node = App
            // `&&` binds tighter than `||`. So modes 1 and 3 are always handled, and mode 0 is
            // handled only while node.enabled is true.
            if (node.serverIndex == 1 ||
                node.serverIndex == 3 ||
                node.serverIndex == 0 && node.enabled
            ) {
                LogUtils.log("OP_STATUS", "-----$state")

                if (state != null) {
                    try {
                        // Guarded by App.connected, which connectVpn clears before each attempt.
                        // The first CONNECTED stops the timer, sets CONNECTED and reports status
                        // 1.
                        if (state == "CONNECTED") {
                            if (!node.connected) {
                                timeOutTimer?.cancel()
                                homeViewModel.observeHomeDataReset()
                                homeViewModel.setRefreshing(true)
                                homeViewModel.setStartEnabled(false)
                                homeViewModel.showNotification(getCity(), "")
                                node.connectionState = AppConfig.ConnectState.CONNECTED
                                homeViewModel.updateView()
                                homeViewModel.updateConnectStatus(1, object : UpdateStatusCallback {
                                    override fun upDateFinish() {
                                        LogUtils.log("CONNECT_STATUS", "连接成功")
                                    }
                                })
                                // needRefresh is consumed here, so only an attempt started by a
                                // tap or a server event turns on the speed run.
                                if (needRefresh) {
                                    homeViewModel.setSpeedRunning(true)
                                    needRefresh = false
                                }
                                refreshServerInfo()
                            }
                        } else if (state == "NOPROCESS" && !node.connected &&
                            node.connectionState != AppConfig.ConnectState.CONNECTING
                        ) {
                            // NOPROCESS counts only when App.connected is false and no attempt is
                            // in progress. A NOPROCESS seen during CONNECTING is ignored, and the
                            // 60 s timer decides instead.
                            LogUtils.log("OP_STATUS", "断开")

                            timeOutTimer?.cancel()
                            homeViewModel.setConnecting(false)
                            homeViewModel.setStartEnabled(false)
                            if (node.serverIndex == 1 || node.serverIndex == 3 || node.serverIndex == 0) {
                                node.connectionState = AppConfig.ConnectState.DISCONNECTED
                                homeViewModel.updateView()
                            }
                            homeViewModel.setRefreshing(true)
                            homeViewModel.showNotification(getCity(), "")
                            homeViewModel.setStatusDisconnected()
                            // After a timeout the disconnect is reported as status 3 with reason
                            // OPEN_TIME_OUT, and openTimeOut is cleared when that report finishes.
                            // Otherwise status 2 is reported.
                            if (openTimeOut) {
                                homeViewModel.updateConnectStatusWithReason(3, "OPEN_TIME_OUT", object : UpdateStatusCallback {
                                    override fun upDateFinish() {
                                        openTimeOut = false
                                    }
                                })
                            } else {
                                homeViewModel.updateConnectStatus(2, object : UpdateStatusCallback {
                                    override fun upDateFinish() {
                                    }
                                })
                            }
                            refreshServerInfo()
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Undoes what onCreate set up: the activity stack entry, both VpnStatus listeners, the
     * receiver and the service binding. It then stops the timer and releases the view model.
     */
    override fun onDestroy() {
        ActivityStack.getInstance().removeActivity(this)
        VpnStatus.removeByteCountListener(this)
        try {
            unregisterReceiver(customReceiver)
        } catch (_: Exception) {
        }
        try {
            // Unbound whether or not a binder is held; unbinding what is not bound throws.
            unbindService(mVpnConnection)
        } catch (_: Exception) {
        }
        // Nothing pending may reset or connect once this screen is gone.
        mHandler.removeCallbacksAndMessages(null)
        timeOutTimer.cancel()
        homeViewModel.clear()
        homeViewModel.release()
        VpnStatus.removeStateListener(this)
        super.onDestroy()
        findViewById<LottieAnimationView>(R.id.lv_anim_cat)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
        }
        findViewById<LottieAnimationView>(R.id.lv_anim)?.apply {
            cancelAnimation()
            removeAllAnimatorListeners()
        }
    }

    private fun resetSpeedView1() {
        findViewById<TextView>(R.id.tv_speed_1).setText("0 B/s")
    }

    private fun resetSpeedView2() {
        findViewById<TextView>(R.id.tv_speed_2).setText("0 B/s")
    }

    /**
     * Speed labels are updated by posting to the views. diffIn goes to tv_speed_1 and diffOut to
     * tv_speed_2. Outside CONNECTED both show 0 B/s, so counts that arrive after a stop do not
     * linger.
     */
    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        if (App.connectionState == AppConfig.ConnectState.CONNECTED) {
            val tmp = FileUtils.formatSpeed(diffIn)
            val tmp1 = FileUtils.formatSpeed(diffOut)
            try {
                findViewById<TextView>(R.id.tv_speed_1)?.post {
                    showSpeedUpload(
                        tmp
                    )
                }
                findViewById<TextView>(R.id.tv_speed_2)?.post {
                    showSpeedDownload(
                        tmp1
                    )
                }
            } catch (_: Exception) {
            }
        } else {
            try {
                findViewById<TextView>(R.id.tv_speed_1)?.post { resetSpeedView1() }
                findViewById<TextView>(R.id.tv_speed_2)?.post { resetSpeedView2() }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Joins entries 0 and 1 of formatSpeed's result with no separator, so that array needs at
     * least two entries.
     */
    private fun showSpeedDownload(
        tmp1: Array<String>
    ) {
        findViewById<TextView>(R.id.tv_speed_2).setText(
            tmp1[0] + tmp1[1]
        )
    }

    private fun showSpeedUpload(
        tmp: Array<String>
    ) {
        findViewById<TextView>(R.id.tv_speed_1).setText(
            tmp[0] + tmp[1]
        )
    }

    /**
     * Second half of a user stop posted by updateConnectState. resetConnectionState(true) stops
     * the tunnel, a pending refresh reloads the server list, and mConnecting is cleared last, so
     * taps and events are accepted again only after the stop.
     */
    private fun delayedConnectCheck() {
        resetConnectionState(true)
        if (needRefresh) {
            homeViewModel.loadServers(this@MeowActivity, true)
            needRefresh = false
        }
        mConnecting = false
    }

    /**
     * Starts a fresh attempt in any state unless a stop is pending. Cancelling before start
     * restarts a running countdown from 60 s. This is the event the reconnect path hands to
     * ActivityStack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(serverRealConnectEvent: ServerConnectedEvent) {
        if (mConnecting) return
        try {
            timeOutTimer?.cancel()
            timeOutTimer?.start()
            homeViewModel.setConnecting(true)
            homeViewModel.setRefreshing(true)
            homeViewModel.setStartEnabled(true)
            MeowData.StringCountDown = "00:00:00"
            MeowData.StringCountDownForReport = "00:00:00"
            MeowData.LongCountDown = 0
            val node = App
            node.connectionState = AppConfig.ConnectState.CONNECTING
            homeViewModel.updateView()
            pendingConfig = "NULL"
            connectWithCallback(node.serverIndex, true)
            showConnectingAnim()
            needRefresh = true
        } catch (_: Exception) {
        }
    }

    /**
     * Writes App's node back to storage, undoing a node choice the user declined in
     * showReconnectDialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(serverRestoreEvent: ServerRestoreEvent) {
        try {
            if (mConnecting) return
            saveConnectionInfo()
        } catch (_: Exception) {
        }
    }

    /**
     * Loads the node saved in meow_connection_data into this screen and App, and stops the current
     * tunnel for modes 0, 1 and 3. It then sets reconnecting, so the next DISCONNECTED view state
     * goes on to a new attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(serverReConnectEvent: ServerReconnectEvent) {
        try {
            if (mConnecting) return
            val km = MMKV.mmkvWithID("meow_connection_data")
            nodeId = km.decodeString("id", "NULL")
            serverId = km.decodeString("server_id", "NULL")
            cityName = km.decodeString("city", "NULL")
            imageUrl = km.decodeString("image", "NULL")
            val node = App
            node.nodeId = nodeId
            node.nodeServerId = serverId
            node.nodeCity = cityName
            node.nodeImage = imageUrl
            findViewById<TextView>(R.id.tv_server_name)?.text = cityName
            homeViewModel.showNotification(cityName, "")
            when (node.serverIndex) {
                0 -> disconnectVpn()
                1 -> disconnectVpn()
                3 -> disconnectVpn()
                else -> {}
            }
            reconnecting = true
            homeViewModel.setRefreshing(false)
        } catch (_: Exception) {
        }
    }

    /**
     * A server choice made elsewhere. When idle or mid-attempt, the saved node is loaded and a new
     * attempt starts at once; when connected, showReconnectDialog asks first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(serverUpdateEvent: ServerUpdateEvent) {
        try {
            if (mConnecting) return
            val node = App
            if (node.connectionState == AppConfig.ConnectState.DISCONNECTED || node.connectionState == AppConfig.ConnectState.CONNECTING) {
                needRefresh = true
                val km = MMKV.mmkvWithID("meow_connection_data")
                // resetConnectionState(false) marks the old callbacks cancelled before the new one
                // is registered, without stopping any tunnel.
                resetConnectionState(false)
                nodeId = km.decodeString("id", "NULL")
                serverId = km.decodeString("server_id", "NULL")
                cityName = km.decodeString("city", "NULL")
                imageUrl = km.decodeString("image", "NULL")
                node.nodeId = nodeId
                node.nodeServerId = serverId
                node.nodeCity = cityName
                node.nodeImage = imageUrl
                findViewById<TextView>(R.id.tv_server_name)?.text = cityName
                homeViewModel.showNotification(cityName, "")
                timeOutTimer?.cancel()
                timeOutTimer?.start()
                homeViewModel.setConnecting(true)
                homeViewModel.setRefreshing(true)
                homeViewModel.setStartEnabled(true)
                MeowData.StringCountDown = "00:00:00"
                MeowData.StringCountDownForReport = "00:00:00"
                MeowData.LongCountDown = 0
                node.connectionState = AppConfig.ConnectState.CONNECTING
                homeViewModel.updateView()
                pendingConfig = "NULL"
                connectWithCallback(node.serverIndex, true)
            } else if (node.connectionState == AppConfig.ConnectState.CONNECTED) {
                showReconnectDialog()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Acts only from DISCONNECTED. Here the state becomes CONNECTING after the request is made,
     * not before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(serverRetryEvent: ServerRetryEvent) {
        try {
            if (mConnecting) return
            val node = App
            if (node.connectionState == AppConfig.ConnectState.DISCONNECTED) {
                timeOutTimer?.cancel()
                timeOutTimer?.start()
                homeViewModel.setConnecting(true)
                homeViewModel.setRefreshing(true)
                homeViewModel.setStartEnabled(true)
                MeowData.StringCountDown = "00:00:00"
                MeowData.StringCountDownForReport = "00:00:00"
                MeowData.LongCountDown = 0
                pendingConfig = "NULL"
                connectWithCallback(node.serverIndex, true)
                showConnectingAnim()
                node.connectionState = AppConfig.ConnectState.CONNECTING
                homeViewModel.updateView()
            }
        } catch (_: Exception) {
        }
    }

    override fun getStatusBarColorRes(): Int {
        return R.color.color_server_connected
    }

    /**
     * Back always finishes the screen, and a connected tunnel keeps running. During an attempt it
     * first broadcasts home_broadcast with type 1, which CustomReceiver handles with
     * resetToDisconnected if it is still registered when the broadcast is delivered.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (App.connectionState == AppConfig.ConnectState.CONNECTING) {
                val intent = Intent("home_broadcast")
                intent.putExtra("broadcast_type", 1)
                sendBroadcast(intent)
            }
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun setConnectedVPN(connectedVPN: String?) {
    }

    /**
     * Registered in initHome and removed in onDestroy. Registered without a Handler, so onReceive
     * runs on the main thread and can call the view model directly.
     */
    inner class CustomReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getAction()) {
                "home_broadcast" -> {
                    intent.getIntExtra("broadcast_type", 0).also {
                        // Only type 1 acts; a missing type reads as 0 and is ignored like any
                        // other value.
                        if (it != 1) return@also
                        resetToDisconnected()
                    }
                }

                "home_broadcast_stop" -> {
                    // Stops the tunnel and resets the screen, then forces DISCONNECTED, whatever
                    // the mode.
                    resetConnectionState(true)
                    App.connectionState = AppConfig.ConnectState.DISCONNECTED
                    homeViewModel.updateView()
                }

                "meow_proxy_connect_time_broadcast" -> {
                    // Lets the view model refresh the connection time shown by the countdown
                    // observer.
                    homeViewModel.refreshTime()
                }

                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    intent.getStringExtra("reason").also {
                        // Only the home key reason acts. An attempt in progress is reset, and the
                        // screen finishes in any state.
                        if (it != "homekey") return@also
                        if (App.connectionState == AppConfig.ConnectState.CONNECTING) {
                            resetToDisconnected()
                        }
                        finish()
                    }
                }
            }
        }
    }
}
