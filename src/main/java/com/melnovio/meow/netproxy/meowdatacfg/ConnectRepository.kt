/*
 * Fetches the client connection config for the current node from the server, and reports
 * connection status back to it; both are Volley GET requests started from a TaskExecutor task.
 * getConnectFile builds the clientInfo URL. Its response and error handlers end in at most one
 * ConnectCallback.onResult call, and none once the callback reports isFinished. A successful reply
 * caches the raw config and protocol in the "meow_connection_data" MMKV store, and a network error
 * falls back to that cache. Busy replies and cache misses are also reported through
 * upDateConnectStatus with status code 3. The class is a lazily created process-wide singleton.
 */
package com.melnovio.meow.netproxy.meowdatacfg

import android.content.Context

import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.tencent.mmkv.MMKV
import java.net.URLEncoder

import unnamed.ApiUrls
import unnamed.AppConfig
import unnamed.ConnectCallback
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import unnamed.LogUtils
import unnamed.TaskExecutor
import unnamed.UpdateStatusCallback

/**
 * 连接数据仓库
 */
class ConnectRepository private constructor() {

    /**
     * Path relative to ApiUrls.baseUrl for the status report; upDateConnectStatus appends its
     * query string after a literal "?".
     */
    private val CONNECTLINK = "app/v3/user/connect"

    /**
     * 获取文件数据
     */
    fun getConnectFile(
        context: Context,
        protocol: Int,
        fileStatusConn: ConnectCallback
    ) {
        // The node id is read from App.serverId when the method is called, and a null or "NULL" id
        // skips the request.
        val nodeId = App.serverId
        val clientInfoUrl = ApiUrls.baseUrl + "app/v3/vpn/clientInfo"

        val url: String


        // The request is only built when a node id is set; otherwise the method returns without
        // any network call.
        if (!clientInfoUrl.equals(
                "NULL",
                true
            ) && nodeId != null && nodeId != "NULL"
        ) {
            // The query is joined with "&" if the URL already carries a query, else with "?"; e.g.
            // a base without "?" gives ".../clientInfo?appId=..&protocol=1&nodeId=7".
            if (clientInfoUrl.contains("?")) {
                url =
                    "$clientInfoUrl&appId=${AppConfig.appId}&deviceId=${DeviceIdUtil.getUniqueId(context)}&protocol=$protocol&nodeId=$nodeId"
            } else {
                url =
                    "$clientInfoUrl?appId=${AppConfig.appId}&deviceId=${DeviceIdUtil.getUniqueId(context)}&protocol=$protocol&nodeId=$nodeId"
            }


        } else {
            //地址无效时，仅在本地配置存在的情况下回调链接错误
            if (FileUtils.isConfigReady(context) && !fileStatusConn.isFinished()) {
                fileStatusConn.onResult(
                    null,
                    null,
                    ConnectCallback.ConnectResult.LINKERROR
                )
            }
            // With no URL there is no request, and when no local config is ready the caller gets
            // no result from this method at all.
            return
        }

        val mAllRunnable = Runnable {
            val listener = Response.Listener<String> { jsonString ->
                val mmkv = MMKV.mmkvWithID("meow_connection_data")
                // The cached config is dropped before the reply is examined, so a busy or non-200
                // reply leaves no cache, and a later network error reads the "NULL" default
                // instead of an older config.
                mmkv.removeValueForKey("file")
                val jsonResult = JSON.parseObject(jsonString)

                val resultStatus = jsonResult.getString("meo_status")

                // The case-insensitive match against the configured busy status is checked before
                // "200".
                if (AppConfig.busyStatus.equals(
                        resultStatus,
                        true
                    )
                ) {
                    // Reports status 3 with reason SERVER_BUSY; the finish callback is empty, so
                    // BUSYERROR is delivered without waiting for the report.
                    upDateConnectStatus(
                        context,
                        3,
                        "SERVER_BUSY",
                        object : UpdateStatusCallback {
                            override fun upDateFinish() {
                            }
                        })
                    // Every onResult is guarded like this, so a callback that already reports
                    // finished gets no further result.
                    if (!fileStatusConn.isFinished()) {
                        fileStatusConn.onResult(
                            null,
                            null,
                            ConnectCallback.ConnectResult.BUSYERROR
                        )
                    }
                } else if ("200".equals(
                        resultStatus,
                        true
                    )
                ) {
                    //返回成功


                    //获取数据
                    try {
                        // meo_data is a JSON string inside the outer object and is parsed a second
                        // time; fastjson's getIntValue yields 0 when meo_protocol is absent.
                        val dataJson = JSON.parseObject(jsonResult.getString("meo_data"))
                        val vpnProtocol = dataJson.getIntValue("meo_protocol")
                        val file = dataJson.getString("meo_clientInfo")
                        // Protocol and raw config are cached before the readiness check, so the
                        // error path can replay them after a later failed request.
                        mmkv.encode("file", file)
                        mmkv.encode("proxy_type_from_server", vpnProtocol)

                        //判断文件是否存在
                        if (FileUtils.isConfigReady(context)) {
                            // The fresh config is delivered with the protocol sent by the server,
                            // not the protocol argument of this call.
                            val readConfig = FileUtils.readConfig(file)


                            LogUtils.log(
                                "File_OP_CONFIG",
                                readConfig
                            )

                            if (!fileStatusConn.isFinished()) {
                                fileStatusConn.onResult(
                                    vpnProtocol,
                                    readConfig,
                                    ConnectCallback.ConnectResult.SUCCESS
                                )
                            }


                        } else {
                            // The local config is not ready: the data stays cached but the result
                            // is JSONERROR.
                            if (!fileStatusConn.isFinished()) {
                                fileStatusConn.onResult(
                                    null,
                                    null,
                                    ConnectCallback.ConnectResult.JSONERROR
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Any parse or storage failure inside this block maps to JSONERROR.
                        e.printStackTrace()
                        if (!fileStatusConn.isFinished()) {
                            fileStatusConn.onResult(
                                null,
                                null,
                                ConnectCallback.ConnectResult.JSONERROR
                            )
                        }
                    }
                } else {
                    // Any other status value, including a missing meo_status, is reported as
                    // JSONERROR.
                    if (!fileStatusConn.isFinished()) {
                        fileStatusConn.onResult(
                            null,
                            null,
                            ConnectCallback.ConnectResult.JSONERROR
                        )
                    }
                }
            }


            // The network failure path replays the last cached config instead of failing outright.
            val errorListener = Response.ErrorListener { it ->
                try {

                    //读取本地文件
                    val mmkv = MMKV.mmkvWithID("meow_connection_data")
                    // The defaults are "NULL" for the config and -1 for the protocol when nothing
                    // was cached.
                    val localConfig = mmkv.getString("file", "NULL")
                    val serverProxyType =
                        mmkv.getInt("proxy_type_from_server", -1)
                    val readConfig = FileUtils.readConfig(localConfig)

                    LogUtils.log(
                        "File_OP_CONFIG",
                        readConfig
                    )

                    // The cached config is used only if the local config is ready and readConfig
                    // gave a non-null result; the protocol delivered is the cached one, which may
                    // be -1.
                    if (FileUtils.isConfigReady(context) && readConfig != null) {
                        if (!fileStatusConn.isFinished()) {
                            fileStatusConn.onResult(
                                serverProxyType,
                                readConfig,
                                ConnectCallback.ConnectResult.SUCCESS
                            )
                        }
                    } else {
                        //更新连接状态
                        upDateConnectStatus(context, 3,
                            "Get_File_Error_$it", object : UpdateStatusCallback {
                                override fun upDateFinish() {
                                }
                            })


                        // The Volley error's text was embedded in the failure reason sent with
                        // status 3 before JSONERROR is delivered here.
                        if (!fileStatusConn.isFinished()) {
                            fileStatusConn.onResult(
                                null,
                                null,
                                ConnectCallback.ConnectResult.JSONERROR
                            )
                        }

                    }


                } catch (e: Exception) {
                    // Failures while reading the cache also end in JSONERROR, with no status
                    // report.
                    if (!fileStatusConn.isFinished()) {
                        fileStatusConn.onResult(
                            null,
                            null,
                            ConnectCallback.ConnectResult.JSONERROR
                        )
                    }
                }
            }


            val stringRequest = object : MeowStringRequest(
                Request.Method.GET, url,
                listener,
                errorListener
            ) {
                // Both requests in this class send the headers from DeviceIdUtil.getHead.
                override fun getHeaders(): MutableMap<String, String> = DeviceIdUtil.getHead()
            }
            // Zero retries with the default timeout: one attempt only, and a timeout goes straight
            // to errorListener.
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

            )
            MeowVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)

            MeowVolleyRequestQueue.getInstance(context).addRequestFinishedListener(stringRequest) {

            }
        }
        TaskExecutor.getInstance(context).execute(mAllRunnable)

    }


    /**
     * Sends a status code and reason to the status endpoint; status.upDateFinish runs once this
     * request finishes, whether it succeeded or failed.
     */
    fun upDateConnectStatus(
        context: Context,
        statusCode: Int,
        failureReason: String,
        status: UpdateStatusCallback
    ) {
        val mmkv = MMKV.mmkvWithID("meow_connection_data")
        // Node, server and address values are read from MMKV on the calling thread, so the report
        // uses the values stored at call time, or "NULL" when absent; the node id here comes from
        // the "id" key, not from App.serverId.
        val nodeId = mmkv.decodeString("id", "NULL")
        val serverId = mmkv.decodeString("server_id", "NULL")
        val vpnIP = mmkv.decodeString("wg_address", "NULL")
        val run = Runnable {
            val uniqueID = DeviceIdUtil.getUniqueId(context)


            // Only failureReason is URL-encoded as UTF-8 (a space becomes "+"), and the other
            // values go in raw; versionName is the app_name_for_data string followed by "/1.0.1".
            var links = ApiUrls.baseUrl + CONNECTLINK + "?" + "appId=${AppConfig.appId}&deviceId=$uniqueID&nodeId=$nodeId&versionName=${context.getString(R.string.app_name_for_data)}/1.0.1&serverId=$serverId&status=${statusCode}&failureReason=${URLEncoder.encode(failureReason, "UTF-8")}"



            // The virtual IP from "wg_address" is sent only when App.serverIndex is 2.
            if (App.serverIndex == 2) {
                links = "$links&virtualIp=$vpnIP"

            }

            LogUtils.log(
                "upDateConnectStatus",
                links
            )



            // The reply body is only logged together with the status code and is not parsed.
            val listener = Response.Listener<String> { jsonString ->
                LogUtils.log(
                    "upDateConnectStatus",
                    "$jsonString------$statusCode"
                )
            }


            val errorListener = Response.ErrorListener { it ->
                LogUtils.log(
                    "upDateConnectStatus",
                    "----$it"
                )
            }


            val stringRequest = object : MeowStringRequest(
                Request.Method.GET, links,
                listener,
                errorListener
            ) {
                override fun getHeaders(): MutableMap<String, String> = DeviceIdUtil.getHead()
            }
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            MeowVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)

            MeowVolleyRequestQueue.getInstance(context).addRequestFinishedListener(stringRequest) {
                // The finished listener fires for every request on the shared queue until this
                // one finishes, so only this status request may end the update.
                if (it === stringRequest) {
                    status.upDateFinish()
                }
            }
        }
        TaskExecutor.getInstance(context).execute(run)
    }

    // Singleton object
    companion object {
        @Volatile
        private var instance: ConnectRepository? = null
        fun getInstance(): ConnectRepository {
            return instance ?: synchronized(this) {
                instance ?: ConnectRepository().also {
                    instance = it
                }
            }
        }

    }
}
