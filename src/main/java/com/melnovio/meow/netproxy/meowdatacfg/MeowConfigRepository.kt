/*
 * Process-wide singleton that talks to the app backend over Volley. getConfig fetches remote
 * settings at most once per five minutes and falls back to the saved copy on network error.
 * getLocalInfo looks up IP location data, getToken POSTs an encrypted device body and stores the
 * token in MeowData.configInfo, and updateIds gathers device identifiers, saves them to the
 * "vpn_unique_ids" MMKV store and passes them to uploadInfo. These methods run their work on
 * TaskExecutor and report only through listener callbacks or stored state, never through a return
 * value. Responses arrive on Volley's callback thread, not on the caller's.
 */
package com.melnovio.meow.netproxy.meowdatacfg

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.melnovio.meow.netproxy.remotedata.MeowData
import com.tencent.mmkv.MMKV
import unnamed.AppConfig
import unnamed.ApiUrls
import unnamed.ConnectTimeoutHelper
import unnamed.CryptoUtils
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import unnamed.LocalInfoListener
import unnamed.LogUtils
import unnamed.TaskExecutor
import unnamed.TokenInfoListener

class MeowConfigRepository private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var instance: MeowConfigRepository? = null
        fun getInstance(context: Context): MeowConfigRepository {
            return instance ?: synchronized(this) {
                instance ?: MeowConfigRepository(context).also { instance = it }
            }
        }

    }


    internal fun initNativeCav(configJsonInfo: JSONObject) {
    }

    internal fun initInterCav(
        fbInterButton: Int,
        configJsonInfo: JSONObject,
        configJson: String,
    ) {
    }

    fun getConfig() {
        // Captured before the task is queued and handed to ConfigResponseListener, so the last
        // config time reflects when the fetch started, not when it answered.
        val time = System.currentTimeMillis()
        // Fetch the config at most once every five minutes
        if (time - ConnectTimeoutHelper.getLastConfigTime() <= 5L * 60 * 1000) return
        // Example: last fetch at 10:00:00; a call at 10:04:59 returns at once, and so does one
        // exactly 300,000 ms later, but one at 10:05:01 queues a request.
        TaskExecutor.getInstance(context)
            .execute {
                // GET with appId and this device's unique id as query parameters; the response
                // goes to ConfigResponseListener.
                val url = (ApiUrls.baseUrl + "app/v3/appProduct/cfg"
                    + "?appId=" + AppConfig.appId + "&deviceId=" + DeviceIdUtil.getUniqueId(context))
                val responseListener = ConfigResponseListener(this, time)
                // On failure fall back to the last saved config
                val errorListener = Response.ErrorListener {
                    // This is the full response text saved by ConfigResponseListener; a stored
                    // value equal to "NULL" in any letter case counts as nothing saved and is
                    // skipped.
                    val configJson = ConnectTimeoutHelper.getConfigJson()
                    if (!"NULL".equals(configJson, ignoreCase = true)) {
                        try {
                            val mmkv = MMKV.mmkvWithID("meow_vpn_settings")
                            val rootNode = JSON.parseObject(configJson)
                            val status = rootNode.getInteger("meo_status")
                            // Only the ad limits and the two block lists are restored here. The
                            // auto-disconnect time, local-proxy flag and last config time stay as
                            // they are, so after a failed fetch the next getConfig call is not
                            // throttled.
                            if (status != null && status == 200) {
                                val dataString = rootNode.getString("meo_data")
                                val configJsonInfo = JSON.parseObject(dataString)
                                val disableCountries =
                                    configJsonInfo.getString("meo_disableCountries")
                                val deviceWhiteList =
                                    configJsonInfo.getString("meo_deviceWhiteList")
                                val ad_click_limit =
                                    configJsonInfo.getIntValue("meo_userDailyMaxAdsClickNum")
                                val ad_impress_limit =
                                    configJsonInfo.getIntValue("meo_userDailyMaxAdsShowNum")
                                mmkv.encode("ad_click_limit", ad_click_limit)
                                mmkv.encode("ad_impress_limit", ad_impress_limit)
                                mmkv.encode("block_country", disableCountries)
                                mmkv.encode("block_white", deviceWhiteList)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                val stringRequest: Request<String> =
                    object : MeowStringRequest(Request.Method.GET, url, responseListener, errorListener) {
                        override fun getHeaders(): Map<String, String> {
                            return DeviceIdUtil.getHead()
                        }
                    }
                MeowVolleyRequestQueue.getInstance(context).addToRequestQueue(stringRequest)
            }
    }


    fun getLocalInfo(testIp: String?, localInfoListener: LocalInfoListener) {
        TaskExecutor.getInstance(context)
            .execute {
                // A null or empty testIp leaves the last segment empty: this device's own address.
                val url1 = ApiUrls.baseUrl + "app/v2/ip/get" + "/" + (testIp ?: "")
                // The backend wraps its answer: the location object sits under "data" and counts
                // only when "status" is 200, unlike the meo_-prefixed keys of the config API.
                val stringRequest1: StringRequest =
                    object : StringRequest(Request.Method.GET,
                        url1,
                        Response.Listener { response ->
                            try {
                                LogUtils.log("LOCAL_INFO_JSON_2", response)
                                val rootNode = JSON.parseObject(response)
                                val status = rootNode.getInteger("status")
                                // A missing or non-200 status and any parse failure all end in
                                // onError, so the listener learns of every failed lookup.
                                if (status != null && status == 200) {
                                    val dataString = rootNode.getString("data")
                                    val localInfoFromMain: LocalInfo.LocalInfoFromMain =
                                        JSON.parseObject(dataString,
                                            LocalInfo.LocalInfoFromMain::class.java)
                                    val info = LocalInfo()
                                    info.localInfoFromMain = localInfoFromMain
                                    localInfoListener.onSuccess(info)
                                } else {
                                    localInfoListener.onError()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                localInfoListener.onError()
                            }
                        },
                        Response.ErrorListener {
                            localInfoListener.onError()
                        }) {
                        override fun getHeaders(): Map<String, String> {
                            val header = DeviceIdUtil.getHead()
                            // The map returned by getHead gets the fixed browser User-Agent added
                            // before being sent.
                            header["User-Agent"] =
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
                            return header
                        }
                    }

                // 备用源1
                val urlAlternate1 = "https://api.ip.sb/geoip/" + (testIp ?: "")
                // Both requests are built; the backend's one is queued.
                val stringRequest3: StringRequest =
                    object : StringRequest(Request.Method.GET, urlAlternate1,
                        Response.Listener { response ->
                            try {
                                LogUtils.log("LOCAL_INFO_JSON_1", response)
                                // Unlike the backend, this source's body is parsed straight into
                                // LocalInfoFromMain with no status wrapper.
                                val localInfoFromMain: LocalInfo.LocalInfoFromMain =
                                    JSON.parseObject(response,
                                        LocalInfo.LocalInfoFromMain::class.java)
                                val info = LocalInfo()
                                info.localInfoFromMain = localInfoFromMain
                                localInfoListener.onSuccess(info)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                localInfoListener.onError()
                            }
                        },
                        Response.ErrorListener { error ->
                            LogUtils.log("LOCAL_INFO_ERROR", error.message + "")
                            localInfoListener.onError()
                        }) {
                        override fun getHeaders(): Map<String, String> {
                            val header = DeviceIdUtil.getHead()
                            header["User-Agent"] =
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
                            return header
                        }
                    }
                // The request goes through the queue's ForToken path, the same one getToken uses.
                MeowVolleyRequestQueue.getInstance(context).addToRequestQueueForToken(stringRequest1)
            }
    }

    /**
     * The listener may be null; every callback is then skipped, but MeowData.configInfo is still
     * updated on success.
     */
    fun getToken(meowTkInfoListener: TokenInfoListener?) {
        TaskExecutor.getInstance(context)
            .execute {
                val url1 = ApiUrls.baseUrl + "app/v3/accessToken/get"
                val responseListener1: Response.Listener<String> = Response.Listener { response ->
                    LogUtils.log("TOKEN_GET", "length=" + response?.length)
                    try {
                        // A null status or a non-200 status is reported through onError.
                        val rootNode = JSON.parseObject(response)
                        val status = rootNode.getInteger("meo_status")
                        if (status != null && status == 200) {
                            val dataString = rootNode.getString("meo_data")
                            val configInfo: ConfigInfo =
                                JSON.parseObject(dataString, ConfigInfo::class.java)
                            // Stored globally before onSuccess runs, so a listener can read the
                            // new token and expiry inside its callback.
                            MeowData.configInfo = configInfo
                            LogUtils.log("TOKEN_GET_EXT", configInfo.expireTime.toString() + "")
                            // Only whether the token is null is logged; the token text itself
                            // never is.
                            LogUtils.log("TOKEN_GET_TK", if (configInfo.token == null) "null" else "***")
                            meowTkInfoListener?.onSuccess()
                        } else {
                            meowTkInfoListener?.onError()
                        }
                    } catch (e: java.lang.Exception) {
                        meowTkInfoListener?.onError()
                    }
                }
                val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
                    LogUtils.log("TOKEN_GET", "error ===>" + error?.message)
                    meowTkInfoListener?.onError()
                }
                val stringRequest: StringRequest = object : StringRequest(
                    Request.Method.POST,
                    url1,
                    responseListener1,
                    errorListener
                ) {
                    // Returns Volley's default headers, so this request carries none of the
                    // DeviceIdUtil.getHead() fields the other requests send.
                    override fun getHeaders(): MutableMap<String, String> = super.getHeaders()

                    // Built each time Volley asks for the body: DeviceIdUtil.bodyJson is encrypted
                    // with AppConfig.encryptKey, and the UTF-8 bytes of the resulting string are
                    // sent.
                    override fun getBody(): ByteArray {
                        val s: String = CryptoUtils.encrypt(
                            DeviceIdUtil.bodyJson,
                            AppConfig.encryptKey
                        )
                        LogUtils.log("TOKEN_GET_BODY", s + "")
                        return s.toByteArray(Charsets.UTF_8)
                    }


                    override fun getBodyContentType(): String {
                        return "application/json; charset=utf-8"
                    }

                    // The older content-type hook returns the same value as getBodyContentType.
                    override fun getPostBodyContentType(): String {
                        return "application/json; charset=utf-8"
                    }

                    // Runs on Volley's network thread before the body is decoded; the server's
                    // Date header, possibly null, goes to FileUtils.checkTimeDiff, then the
                    // default parsing builds the string response.
                    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                        response?.let {
                            //保存服务器时间
                            val headers = it.headers
                            val serverDate = headers?.get("Date")
                            FileUtils.checkTimeDiff(serverDate)
                        }
                        return super.parseNetworkResponse(response)
                    }
                }
                stringRequest.headers
                // With zero retries, a single timeout goes straight to errorListener and so to
                // onError.
                stringRequest.retryPolicy = DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,                                    //设置为0次则不重试
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                MeowVolleyRequestQueue.getInstance(context).addToRequestQueueForToken(stringRequest)
            }
    }

    fun updateIds() {
        TaskExecutor.getInstance(context)
            .execute {
                // If getGoogleAdId or any other step throws, the catch block collects the ids
                // again without it.
                try {
                    val uniqueId = DeviceIdUtil.getUniqueId(context)
                    val androidId = Settings.System.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    // The ad id lookup comes after uniqueId and androidId, so those two values
                    // stay usable when it fails.
                    val googleAdId = DeviceIdUtil.getGoogleAdId(context)
                    val country = FileUtils.getCountryCode(context)
                    val mMKV = MMKV.mmkvWithID("vpn_unique_ids")
                    mMKV.putString("google_ad_id", googleAdId)
                    mMKV.putString("unique_id", uniqueId)
                    mMKV.putString("android_id", androidId)
                    uploadInfo(googleAdId, androidId, uniqueId, country)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val uniqueId = DeviceIdUtil.getUniqueId(context)
                    val androidId = Settings.System.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    val country = FileUtils.getCountryCode(context)
                    val mMKV = MMKV.mmkvWithID("vpn_unique_ids")
                    // When the first attempt failed, the ad id is stored and uploaded as the
                    // literal text N/A.
                    val googleAdId = "N/A"
                    mMKV.putString("google_ad_id", googleAdId)
                    mMKV.putString("unique_id", uniqueId)
                    mMKV.putString("android_id", androidId)
                    uploadInfo(googleAdId, androidId, uniqueId, country)
                }
            }
    }

    private fun uploadInfo(
        googleAdsId: String,
        androidId: String,
        uniqueId: String,
        country: String
    ) {
        // Queued as a further TaskExecutor task, separate from the updateIds task that calls it.
        TaskExecutor.getInstance(context)
            .execute {
                val map = HashMap<String?, String?>()
                map["googleAdsId"] = googleAdsId
                map["deviceId"] = uniqueId
                map["androidId"] = androidId
                map["region"] = country
                map["appId"] = AppConfig.appId
                // Example: MODEL|Android-14|34, built from the device model, release name and SDK
                // level.
                map["systemVersion"] =
                    android.os.Build.MODEL + "|Android-" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT
                val jsonObject = org.json.JSONObject(map)
                LogUtils.log("IDSUP", jsonObject.toString())
                val url = ApiUrls.baseUrl + "app/v2/user/install"
                val jsonRequestPOST = object : MeowJsonObjectRequest(
                    Request.Method.POST, url, jsonObject,
                    Response.Listener<org.json.JSONObject> { MeowData.VPN_UPLOAD_TAG = false },
                    Response.ErrorListener { MeowData.VPN_UPLOAD_TAG = true }
                ) {
                    override fun getHeaders(): Map<String, String> {
                        return DeviceIdUtil.getHead()
                    }
                }
                // The stored vpn_upload_tag decides; MeowData.VPN_UPLOAD_TAG is only the default
                // used before anything has been stored.
                val upload =
                    MMKV.defaultMMKV().decodeBool("vpn_upload_tag", MeowData.VPN_UPLOAD_TAG)
                // Once a successful upload has persisted false, later calls build the request but
                // never send it.
                if (upload) {
                    MeowVolleyRequestQueue.getInstance(context).addToRequestQueue(jsonRequestPOST)
                    // A finished-listener is added for each upload until it finishes. It persists the
                    // flag once this exact request finishes, after the success or error listener
                    // has set it.
                    MeowVolleyRequestQueue.getInstance(context)
                        .addRequestFinishedListener(jsonRequestPOST) { r ->
                            if (r === jsonRequestPOST) {
                                MMKV.defaultMMKV()
                                    .encode("vpn_upload_tag", MeowData.VPN_UPLOAD_TAG)
                            }
                        }
                }
            }
    }
}
