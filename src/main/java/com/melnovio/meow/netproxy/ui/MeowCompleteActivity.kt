/*
 * Shows the result screen after a connection: the server flag, city, delay, IP, a load figure,
 * countdown text and live traffic speeds. Connection details are read from the
 * "meow_connection_data" MMKV store. Speeds come from VpnStatus byte-count callbacks. CusReceiver
 * handles broadcasts: a report broadcast with the close extra finishes the screen, and a time
 * broadcast refreshes the countdown. onCreate adds both listeners after setContentView, and
 * onDestroy removes both again.
 */
package com.melnovio.meow.netproxy.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.VpnStatus
import java.io.InputStream
import java.util.Locale
import java.util.Random
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivityStack
import unnamed.AppConfig
import unnamed.FileUtils
import unnamed.PageFinishEvent
import unnamed.RoundedTransform

class MeowCompleteActivity : MeowBaseActivity(), VpnStatus.ByteCountListener {

    /**
     * Starts as "NULL" and is replaced in loadConnectionInfo by the lowercased stored value; city
     * works the same way.
     */
    var country: String = "NULL"
    var receiver: CusReceiver? = null
    var backLayout: LinearLayout? = null
    var city: String = "NULL"

    companion object {}

    /**
     * Only the per-interval deltas diffIn and diffOut are shown, as speeds; the running totals are
     * not used. The text is set through post on each view. When the state is not CONNECTED, both
     * views show "0 B/s" whatever the counts are. Any exception, such as a missing view, is
     * ignored.
     */
    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        val tmp = FileUtils.formatSpeed(diffIn)
        val tmp1 = FileUtils.formatSpeed(diffOut)

        try {
            if (App.connectionState == AppConfig.ConnectState.CONNECTED) {
                findViewById<TextView>(R.id.tv_download)?.post { updateDownloadText(tmp) }
                findViewById<TextView>(R.id.tv_upload)?.post { updateUploadText(tmp1) }
            } else {
                findViewById<TextView>(R.id.tv_download)?.post { resetDownloadText() }
                findViewById<TextView>(R.id.tv_upload)?.post { resetUploadText() }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Joins the first two elements of the formatSpeed result with a space, so the array needs at
     * least two entries.
     */
    private fun updateDownloadText(tmp: Array<String>) {
        findViewById<TextView>(R.id.tv_download).text = "${tmp[0]} ${tmp[1]}"
    }

    private fun updateUploadText(tmp1: Array<String>) {
        findViewById<TextView>(R.id.tv_upload).text = "${tmp1[0]} ${tmp1[1]}"
    }

    private fun resetDownloadText() {
        findViewById<TextView>(R.id.tv_download).text = "0 B/s"
    }

    private fun resetUploadText() {
        findViewById<TextView>(R.id.tv_upload).text = "0 B/s"
    }

    private fun onBackClick(v: View) {
        finish()
    }

    fun loadFlagBitmap(country: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val open: InputStream? = assets.open("flags/${country}@3x.png")
            open.use { bitmap = BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
        }
        return bitmap
    }

    /**
     * A null country does nothing. If the view's tag already equals country, the image is not
     * reloaded on repeated calls. Values starting with "http" are loaded by Glide as a URL; any
     * other value is lowercased and loaded from assets. If that asset yields no bitmap, the view
     * is left as it was. Both paths apply the same rounded gray-bordered transform.
     */
    fun loadFlag(iv: ImageView, country: String?) {
        if (country == null) {
            return
        }

        if (iv.getTag() != null) {
            val tagStr = iv.getTag() as String
            if (tagStr == country) {
                return
            }
        }

        // The tag is set before loading, so a later call with the same country returns early even
        // if this load fails.
        iv.setTag(country)

        if (country.startsWith("http")) {
            Glide.with(this).load(country)
                .transform(RoundedTransform(this, 8, 0, 1, getResources().getColor(R.color.color_gray), 15))
                .into(iv)
        } else {
            val lowerCaseCountry = country.lowercase(Locale.getDefault())
            val bitmap = loadFlagBitmap(lowerCaseCountry)
            if (bitmap != null) {
                Glide.with(this).load(bitmap)
                    .transform(RoundedTransform(this, 8, 0, 1, getResources().getColor(R.color.color_gray), 15))
                    .into(iv)
            }
        }
    }

    /**
     * Registers three actions, but CusReceiver acts only on the report and time actions.
     */
    fun registerReceiver2() {
        receiver = CusReceiver()
        val filter = IntentFilter()
        filter.addAction("meow_connect_report_broadcast")
        filter.addAction("meow_proxy_connect_time_broadcast")
        filter.addAction("meow_proxy_connect_data_statistics")
        registerReceiver(receiver, filter)
    }

    fun loadConnectionInfo() {
        val instance = MMKV.mmkvWithID("meow_connection_data")
        country = instance.decodeString("image", "NULL")?.lowercase(Locale.getDefault()).toString()
        city = instance.decodeString("city", "NULL")?.lowercase(Locale.getDefault()).toString()

        // If no delay is stored, it defaults to 1000 and is shown as "1000ms".
        val rand = instance.decodeInt("server_delay", 1000)

        val iv = findViewById<ImageView>(R.id.iv_flag)
        loadFlag(iv, country)

        // The stored IP is trimmed; a whitespace-only value becomes empty and leaves tv_c11 blank.
        val strExtra = instance.decodeString("ip", "NULL").trim().toString()
        
        if (strExtra.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_c11)?.text = strExtra
        } else {
            findViewById<TextView>(R.id.tv_c11)?.text = ""
        }
        
        try {
            findViewById<TextView>(R.id.tv_server_name)?.text = city
            findViewById<TextView>(R.id.tv_server_delay)?.text = "${rand}ms"
        } catch (ex: Exception) {}

        // Shown server load is a random value from 10 to 54 percent
        val serverLoad = Random().nextInt(45) + 10
        findViewById<TextView>(R.id.tv_c12)?.text = "$serverLoad%"
    }

    fun onCreateExtras() {
    }

    fun onDestroyExtras() {
    }

    /**
     * Shows MeowData.StringCountDown unchanged. This runs once at creation and again on each time
     * broadcast.
     */
    fun refreshCountdown() {
        try {
            findViewById<TextView>(R.id.tv_c6)?.text = String.format(Locale.US, "%s", MeowData.StringCountDown)
        } catch (_: Exception) {
        }
    }

    fun setupViews() {
        backLayout = findViewById<LinearLayout>(R.id.ll_back)
        backLayout?.setOnClickListener { onBackClick(it) }

        val adGroup = findViewById<FrameLayout>(R.id.adview_group)

        findViewById<TextView>(R.id.tv_download).text = "0 B/s"
        findViewById<TextView>(R.id.tv_upload).text = "0 B/s"

        if (App.connectionState == AppConfig.ConnectState.CONNECTED) {
        } else {
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_complete)

        // The listener is removed in onDestroy so that callbacks stop once the activity is gone.
        VpnStatus.addByteCountListener(this)

        registerReceiver2()
        setupViews()
        loadConnectionInfo()
        refreshCountdown()
        onCreateExtras()
    }

    public override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
        onDestroyExtras()
        VpnStatus.removeByteCountListener(this)
        // The receiver is unregistered only if registerReceiver2 created it.
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        finish()
    }

    /**
     * This is an inner class so onReceive can call the activity's finish and refreshCountdown. The
     * close extra defaults to false, so a report without it leaves the screen open.
     */
    inner class CusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            
            if ("meow_connect_report_broadcast" == action) {
                if (intent.getBooleanExtra("meow_connect_report_close", false)) {
                    finish()
                }
            } else if ("meow_proxy_connect_time_broadcast" == action) {
                refreshCountdown()
            }
        }
    }
}
