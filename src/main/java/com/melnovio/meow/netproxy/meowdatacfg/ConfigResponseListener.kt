/*
 * Handles the backend config response; only when meo_status is 200 does it save the raw text, copy
 * the ad limits, block lists and auto-disconnect minutes into the "meow_vpn_settings" MMKV store,
 * set the local-proxy flag and call the repository's init hooks. It then writes currentTime, the
 * moment MeowConfigRepository.getConfig started, as the last config time, which is what holds off
 * further fetches for five minutes.
 */
package com.melnovio.meow.netproxy.meowdatacfg

import com.alibaba.fastjson.JSON
import com.android.volley.Response
import com.tencent.mmkv.MMKV
import unnamed.ConnectTimeoutHelper
import unnamed.LogUtils

class ConfigResponseListener(private val kitMeowServerSdkAPI: MeowConfigRepository, private val currentTime: Long) :
    Response.Listener<String> {
    override fun onResponse(response: String?) {
        try {
            LogUtils.log("CONFIG_JSON", response)
            val mMKV = MMKV.mmkvWithID("meow_vpn_settings")
            val rootNode = JSON.parseObject(response)
            // A body without meo_status gives null here and is ignored just like any non-200
            // status.
            val status = rootNode.getInteger("meo_status")
            if (status != null && status == 200) {
                // The whole response is saved, not only meo_data, because getConfig's error path
                // re-parses it from the top, status check included.
                ConnectTimeoutHelper.saveConfigJson(response)
                val configJson = rootNode.getString("meo_data")
                val configJsonInfo = JSON.parseObject(configJson)
                val disableCountries = configJsonInfo.getString("meo_disableCountries")
                val deviceWhiteList = configJsonInfo.getString("meo_deviceWhiteList")
                // getIntValue yields 0 for a missing key, so an absent limit or minute count is
                // stored as 0.
                val ad_click_limit = configJsonInfo.getIntValue("meo_userDailyMaxAdsClickNum")
                val ad_impress_limit = configJsonInfo.getIntValue("meo_userDailyMaxAdsShowNum")
                val auto_set = configJsonInfo.getIntValue("meo_autoDisconnectMinute")
                val localProxy = configJsonInfo.getIntValue("meo_localProxy")
                val fbInterButton = configJsonInfo.getIntValue("meo_fbInterButton")
                mMKV.encode("meo_fb_open_close", fbInterButton)
                kitMeowServerSdkAPI.initInterCav(fbInterButton, configJsonInfo, configJson)
                kitMeowServerSdkAPI.initNativeCav(configJsonInfo)
                ConnectTimeoutHelper.setAdImpressLimit(configJsonInfo.getIntValue("meo_userDailyMaxAdsShowNum"))
                ConnectTimeoutHelper.setAdClickLimit(configJsonInfo.getIntValue("meo_userDailyMaxAdsClickNum"))
                mMKV.encode("ad_click_limit", ad_click_limit)
                mMKV.encode("ad_impress_limit", ad_impress_limit)
                mMKV.encode("block_country", disableCountries)
                mMKV.encode("block_white", deviceWhiteList)
                mMKV.encode("auto_disconnect_time", auto_set)
                // Any nonzero meo_localProxy, negatives included, turns the local proxy on.
                if (localProxy == 0) ConnectTimeoutHelper.setLocalProxy(false)
                else ConnectTimeoutHelper.setLocalProxy(true)
                // Done last, so an exception anywhere above leaves the old time and the next
                // getConfig call fetches again.
                ConnectTimeoutHelper.setLastConfigTime(currentTime)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
