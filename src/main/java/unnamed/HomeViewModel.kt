/*
 * Keeps the home screen's VPN connection state as LiveData and ties together VPN status callbacks,
 * backend requests, broadcasts and screen navigation. initialize registers it with VpnStatus for
 * state and byte-count updates, and release must undo that. In between, updateState mirrors states
 * into statusText and updateByteCount copies totals into MeowData. Setters wrap their writes in
 * runOnUiThread, so they may be called from any thread while observers see the values on the UI
 * thread. Several methods read and write shared state in App and MeowData, so the order of those
 * writes matters, as setSpeedRunning shows.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.alibaba.fastjson.JSON
import com.android.volley.Request
import com.android.volley.Response
import com.melnovio.meow.netproxy.meowdatacfg.ConnectRepository
import com.melnovio.meow.netproxy.meowdatacfg.MeowServerInfo
import com.melnovio.meow.netproxy.meowdatacfg.MeowStringRequest
import com.melnovio.meow.netproxy.meowdatacfg.MeowVolleyRequestQueue
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.melnovio.meow.netproxy.ui.MeowCompleteActivity
import com.melnovio.meow.netproxy.ui.MeowFailedActivity
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import per.goweii.anylayer.AnyLayer
import per.goweii.anylayer.Layer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class HomeViewModel(context: Activity, connectRepository: ConnectRepository) : ViewModel(),
    VpnStatus.StateListener,
    VpnStatus.ByteCountListener {

    private val connectRepository: ConnectRepository = connectRepository
    var statusText: MutableLiveData<String> = MutableLiveData("NOPROCESS")
    /**
     * Used for runOnUiThread, broadcasts, starting activities and as the Context for requests and
     * notifications.
     */
    val context: Activity = context

    val status: MutableLiveData<String>
        get() = statusText

    val connected = MutableLiveData(false)

    val loading = MutableLiveData(true)
    val stopping = MutableLiveData(false)
    val connectionState = MutableLiveData(AppConfig.ConnectState.DISCONNECTED)


    companion object {
        @JvmField
        var elapsedTime = "00:00:00"
    }

    /**
     * Copies elapsedTime once, at construction; later values arrive only through refreshTime.
     */
    val countdown = MutableLiveData(elapsedTime)

    /**
     * On the UI thread the value is set before this returns. From another thread the write is
     * queued, so the returned LiveData may still hold the old state.
     */
    fun updateView(): MutableLiveData<AppConfig.ConnectState> {
        context.runOnUiThread { connectionState.value = App.connectionState }
        return connectionState
    }


    @Synchronized
    fun sendConnectStopBroadcast() {
        // The flag is set before the broadcast is sent, so anything reacting to the broadcast
        // already sees it.
        MeowData.timerTaskStop = true
        val intent = Intent("connect_stop")
        context.sendBroadcast(intent)
    }

    @Synchronized
    fun sendConnectInfoBroadcast() {
        val intent = Intent("update_connect_info_broadcast")
        intent.putExtra("connect_type", 0)
        context.sendBroadcast(intent)
    }

    // Does no work
    @Synchronized
    fun syncCheckpoint() {
    }


    override fun updateByteCount(bytesIn: Long, bytesOut: Long, diffIn: Long, diffOut: Long) {
        // Updates where either total is zero are skipped, so the counters keep their last pair;
        // for example (bytesIn 0, bytesOut 512) leaves MeowData unchanged.
        if (bytesIn == 0L || bytesOut == 0L) return
        MeowData.upload = bytesOut
        MeowData.download = bytesIn
    }


    fun refreshTime() {
        context.runOnUiThread { countdown.value = MeowData.StringCountDown }
    }

    fun connect(i: Int, fileStatusConn: ConnectCallback) {
        // The saved node's id becomes App.serverId, which the request reads.
        App.selectServer(MeowData.nodesInfoList)
        connectRepository.getConnectFile(context, i, fileStatusConn)
    }


    override fun updateState(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {

        // LiveData.value may only be set on the main thread, so the whole update is moved there.
        context.runOnUiThread {

            // State is only shown for server types 1 and 3, or for 0 once the VPN is ready
            val app = App
            if (app.serverIndex == 1) {
                statusText.value = state
                onOpStatus(state)
                LogUtils.log("OP_STATUS", "-----$state")
            } else if (app.serverIndex == 3) {
                statusText.value = state
                onOpStatus(state)
                LogUtils.log("OP_STATUS", "-----$state")
            } else if (app.serverIndex == 0) {
                // For server type 0, states that arrive before app.enabled is true are dropped,
                // log line included. Any other index not handled above ignores every state.
                if (app.enabled) {
                    statusText.value = state
                    onOpStatus(state)
                    LogUtils.log("OP_STATUS", "-----$state")
                }
            }
        }

    }

    fun onOpStatus(status: String?) {
    }

    override fun setConnectedVPN(str: String?) {
        onConnecting()
    }

    fun onConnecting() {
    }

    fun postConnectedAsync(bool: Boolean) {
        context.runOnUiThread { connected.value = bool }
    }

    fun postLoading(bool: Boolean) {
        context.runOnUiThread { loading.value = bool }
    }

    /**
     * Declared before executor so its initializer runs first and createExecutor can then set it to
     * 40. If it were placed below executor, its 0 initializer would run afterwards and overwrite
     * that.
     */
    private var poolSize = 0
    private var executor: ExecutorService = createExecutor()

    fun createExecutor(): ExecutorService {
        val iPoolThreadFactory: ThreadFactory = DownloadThreadFactory()
        // 40 fixed threads plus 128 queue slots: with all threads busy and the queue full, the
        // 169th pending task is rejected by the default policy with RejectedExecutionException.
        val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(128)
        poolSize = 40
        // Core and maximum sizes are equal, so the keep-alive of 0 never removes threads.
        executor = ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.SECONDS, workQueue, iPoolThreadFactory)
        return executor
    }

    class DownloadThreadFactory : ThreadFactory {
        /**
         * The count starts at 1 for each factory, so threads are named DownloadTask#1, #2 and so
         * on in creation order.
         */
        private val threadCounter = AtomicInteger(1)

        override fun newThread(r: Runnable): Thread {
            return Thread(r, "DownloadTask#" + threadCounter.getAndIncrement())
        }
    }

    fun setConnectCanceled(stoppedByUser: Boolean) {
        if (stoppedByUser) {
            // Exceptions from posting the event or starting the activity are swallowed, so the
            // timeout below is still cancelled.
            try {
                ActivityStack.getInstance().postEvent(PageFinishEvent())
                context.startActivity(Intent(context, MeowFailedActivity::class.java).apply {
                    putExtra("cancel_from_user", true)
                })
            } catch (e: Exception) {
            }
        }
        ConnectTimeoutHelper.cancelTimeout()
    }


    fun updateConnectStatus(code: Int, status: UpdateStatusCallback) {
        // Sends an empty failure reason; the method below passes a caller-supplied one.
        connectRepository.upDateConnectStatus(context, code, "", status)
    }

    fun updateConnectStatusWithReason(code: Int, failureReason: String, status: UpdateStatusCallback) {
        connectRepository.upDateConnectStatus(context, code, failureReason, status)
    }

    fun showNodeState() {
        MeowData.nodesInfoList.isEmpty()
    }

    fun showNotification(city: String, description: String) {
        val notification = FileUtils.createNotification(context, city, description)

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id means each call replaces the earlier notification instead of adding
        // another.
        mNotificationManager.notify(100029, notification)
    }

    fun showFailedActivity(message: String) {
        try {
            ActivityStack.getInstance().postEvent(PageFinishEvent())
            // Unlike the user-cancel path, no cancel_from_user extra is set; exceptions are
            // swallowed.
            context.startActivity(Intent(context, MeowFailedActivity::class.java))
        } catch (e: Exception) {
        }
    }

    fun registerByteCountListener() {
        VpnStatus.addByteCountListener(this)
    }

    fun unregisterByteCountListener() {
        VpnStatus.removeByteCountListener(this)
    }

    fun startCompleteActivity(activity: Activity, isValid: Boolean) {

        val app = App
        // The completion screen opens with request code 275 only when the result is valid and
        // App.connected is still false. stopTimeout runs in every case.
        if (isValid && !app.connected && context != null) {

            ActivityStack.getInstance().postEvent(PageFinishEvent())
            activity.startActivityForResult(
                Intent(activity, MeowCompleteActivity::class.java), 275
            )
        }

        ConnectTimeoutHelper.stopTimeout()

    }

    fun showStopDialog() {
        // The dialog closes on an outside tap, the back key or the tv_ok button.
        val anyLayer = AnyLayer.dialog(context).contentView(R.layout.layout_stop_use)
        anyLayer.cancelableOnTouchOutside(true)
        anyLayer.cancelableOnKeyBack(true)
        anyLayer.backgroundColorRes(R.color.dialog_background)
        anyLayer.onClick({ layer: Layer, v: View -> anyLayer.dismiss() }, R.id.tv_ok)
        anyLayer.show()
    }

    fun postStopping(bool: Boolean) {
        context.runOnUiThread { stopping.value = bool }
    }

    fun postStopRequest(bool: Boolean) {
        context.runOnUiThread {
            App.setStatsEnabled(bool)
            "----" + bool
        }
    }

    fun handleStopResult(isValid: Boolean) {

        // Same gate as startCompleteActivity, but it launches from context and resets the timeout
        // instead of stopping it.
        if (isValid && context != null && !App.connected) {
            ActivityStack.getInstance().postEvent(PageFinishEvent())
            context.startActivityForResult(
                Intent(context, MeowCompleteActivity::class.java), 275
            )
        }

        ConnectTimeoutHelper.resetTimeout()

    }

    /**
     * Written only through the matching setters, each on the UI thread. serverName reads
     * App.nodeCity just once, when the view model is built.
     */
    private val startEnabled = MutableLiveData(false)
    private val connecting = MutableLiveData(false)
    private val speedVisible = MutableLiveData(false)
    private val serverName = MutableLiveData(App.nodeCity)
    val refreshing = MutableLiveData(true)

    fun getStartEnabledLive() = startEnabled

    fun setStartEnabled(enabled: Boolean) = context.runOnUiThread { startEnabled.value = enabled }

    fun getConnectingLive() = connecting

    fun setConnecting(value: Boolean) = context.runOnUiThread { connecting.value = value }

    fun getSpeedVisibleLive() = speedVisible

    fun setSpeedVisible(visible: Boolean) = context.runOnUiThread { speedVisible.value = visible }

    fun getServerNameLive() = serverName

    fun setRefreshing(value: Boolean) = context.runOnUiThread { refreshing.value = value }

    /** The tunnel is down: the service's timer stops. */
    fun setStatusDisconnected() {
        App.connected = false
        postConnectedAsync(false)
        sendConnectStopBroadcast()
    }

    /** A new connection: the counters start from zero and the service's timer starts. */
    fun observeHomeDataReset() {
        MeowData.upload = 0L
        MeowData.download = 0L
        MeowData.LongCountDown = 0L
        sendConnectInfoBroadcast()
    }

    /** A connection the user started is up: the report page opens. */
    fun setSpeedRunning(running: Boolean) {
        // Must come before App.connected is set. startCompleteActivity opens the screen only while
        // App.connected is false, so setting it first would suppress the report page.
        startCompleteActivity(context, running)
        App.connected = running
        postConnectedAsync(running)
    }

    fun initialize() {
        // Must be paired with release; otherwise both listeners stay registered and keep receiving
        // callbacks.
        VpnStatus.addStateListener(this)
        registerByteCountListener()
    }

    fun loadData() = loadServers(context, false)

    /** Loads the node list from the backend into MeowData and re-selects the saved node. */
    fun loadServers(activity: Activity, refresh: Boolean) {
        // The device id goes into the query string, and getHeaders adds DeviceIdUtil.getHead's
        // headers to the request.
        val url = ApiUrls.baseUrl + "app/v3/vpn/nodes?appId=" + AppConfig.appId + "&deviceId=" + DeviceIdUtil.getUniqueId(activity)
        val request = object : MeowStringRequest(Request.Method.GET, url, Response.Listener { response ->
            val nodes = JSON.parseArray(JSON.parseObject(response).getString("meo_data"), MeowServerInfo::class.java)
            // The list is stored before selectServer, so the saved node is matched against the
            // fresh list.
            MeowData.nodesInfoList = nodes
            App.selectServer(nodes)
            postLoading(false)
        }, Response.ErrorListener { postLoading(false) }) {
            override fun getHeaders(): MutableMap<String, String> = DeviceIdUtil.getHead()
        }
        MeowVolleyRequestQueue.getInstance(activity).addToRequestQueue(request)
    }

    fun clear() {
        // Interrupts running tasks and drops queued ones; after this the executor accepts no new
        // work.
        executor.shutdownNow()
    }

    fun release() {
        // Undoes initialize by removing both listeners registered there.
        VpnStatus.removeStateListener(this)
        unregisterByteCountListener()
    }
}
