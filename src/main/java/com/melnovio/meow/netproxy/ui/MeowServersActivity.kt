/*
 * Shows the nodes held in MeowData.nodesInfoList as rows with name, address, flag and a tick on
 * the current node. A tap writes that node into the meow_connection_data MMKV store, posts a
 * ServerUpdateEvent and closes the page. The page registers with ActivityStack in onCreate, which
 * also subscribes it to EventBus, and unregisters in onDestroy, so a PageFinishEvent closes it
 * only while it is alive. The adapter and the click handler both index the same list, so a row's
 * position picks the node drawn there.
 */
package com.melnovio.meow.netproxy.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.meowdatacfg.MeowServerInfo
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivityStack
import unnamed.PageFinishEvent
import unnamed.ServerUpdateEvent

/**
 * The nodes loaded from the backend. A pick is saved as the connection data and posted as a
 * ServerUpdateEvent, which the main screen connects to (or asks first while connected).
 */
class MeowServersActivity : MeowBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_meow_servers)
        findViewById<LinearLayout>(R.id.ll_back)?.setOnClickListener { finish() }
        val list = findViewById<ListView>(R.id.lv_servers)
        list.adapter = object : ArrayAdapter<MeowServerInfo>(this, R.layout.item_meow_server, MeowData.nodesInfoList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused when offered, so every field below is set again on each
                // call, the tick's visibility included.
                val view = convertView ?: layoutInflater.inflate(R.layout.item_meow_server, parent, false)
                val node = getItem(position)!!
                view.findViewById<TextView>(R.id.tv_server_name).text = node.nodeNames?.en ?: node.enNodeName
                view.findViewById<TextView>(R.id.tv_server_delay).text = node.nodeIp
                // The tick shows only on the row whose id equals App.nodeId.
                view.findViewById<ImageView>(R.id.iv_select).visibility =
                    if (node.id == App.nodeId) View.VISIBLE else View.INVISIBLE
                try {
                    assets.open("flags/${node.enSimpleName.lowercase(Locale.US)}@3x.png").use {
                        view.findViewById<ImageView>(R.id.iv_flag).setImageBitmap(BitmapFactory.decodeStream(it))
                    }
                } catch (_: Exception) {
                }
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ -> pick(MeowData.nodesInfoList[position]) }
    }

    private fun pick(node: MeowServerInfo) {
        val storage = MMKV.mmkvWithID("meow_connection_data")
        // Both id and server_id get the node id, and city falls back to enNodeName exactly as the
        // row label does.
        storage.encode("id", node.id)
        storage.encode("server_id", node.id)
        storage.encode("city", node.nodeNames?.en ?: node.enNodeName)
        storage.encode("image", node.enSimpleName)
        storage.encode("ip", node.nodeIp)
        storage.encode("server_delay", node.delay)
        // The event carries no data; subscribers read the pick back from the store, so the writes
        // above must come first.
        ActivityStack.getInstance().postEvent(ServerUpdateEvent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // removeActivity also drops the EventBus subscription that addActivity made.
        ActivityStack.getInstance().removeActivity(this)
    }

    /**
     * Runs on the main thread; any PageFinishEvent, such as the one ActivityStack.finishAll posts,
     * closes this list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(pageFinishEvent: PageFinishEvent) {
        finish()
    }
}
