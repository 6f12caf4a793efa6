/*
 * Application subclass that holds the app-wide connection and selected-node state in companion
 * fields and sets up storage, device id, the notification channel, the connection service and VPN
 * support at startup. onCreate assigns instance first, and pickNodeName later reads the
 * application context through it. selectServer matches nodeId against a server list and copies
 * that entry's id, name, address and delay into the shared fields. Activity start and stop events
 * are counted so that onForeground and onBackground run only when the whole app changes
 * visibility.
 */
package com.melnovio.meow.netproxy

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import com.bumptech.glide.request.target.ViewTarget
import com.melnovio.meow.netproxy.functionservice.MeowConnectService
import com.melnovio.meow.netproxy.meowdatacfg.MeowServerInfo
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.PRNGFixes
import de.blinkt.openvpn.core.StatusListener
import java.util.Locale
import unnamed.AppConfig.ConnectState
import unnamed.AppInitHelper
import unnamed.DeviceIdUtil
import unnamed.LocaleManager

open class App : Application() {
    companion object {
        var connected = false
        var deviceId: String? = null

        var serverIndex = 0

        /**
         * Assigned in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException, as pickNodeName would.
         */
        lateinit var instance: App

        var enabled = true
        /**
         * The text "NULL", not a Kotlin null, marks these node fields as unset, and only a match
         * in selectServer replaces them.
         */
        var proxyIp = "NULL"

        var nodeImage = "NULL"
        var serverId = "NULL"
        var nodeNameEn = "NULL"
        var nodeNameLocal = "NULL"
        var nodeDelay = 1000
        /**
         * Read from the default locale once, when the companion is first loaded, so later locale
         * changes do not update it.
         */
        var countryCode = Locale.getDefault().country
        var connectionState = ConnectState.DISCONNECTED
        var nodeCity = "NULL"
        var nodeId = "NULL"
        var nodeServerId = "NULL"
        var needRefresh = false
        var requesting = false

        /**
         * Lowers the priority of the calling thread, the background thread that the delayed init
         * starts, so the main thread keeps its own.
         */
        fun initSdk(app: App) {
            // 设置初始化线程优先级
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            // VPN相关初始化
            PRNGFixes.apply()
            StatusListener().init(app.applicationContext)
        }

        /**
         * Scans for the entry whose id equals nodeId and copies its fields into the companion
         * state; on no match, or on any exception, the previous values stay as they were.
         */
        fun selectServer(servers: List<MeowServerInfo>){
            // A null or empty nodeId returns before the scan, leaving every field unchanged.
            if(TextUtils.isEmpty(nodeId)){
                return
            }
            // The assignments are not atomic, so an exception after the first of them leaves the
            // fields partly updated.
            try {
                for (i in servers.indices) {
                    val currentServer = servers[i];
                    if (currentServer != null && currentServer.id == nodeId) {
                        val pickedName = pickNodeName(servers, i)
                        serverId = currentServer.id
                        // pickNodeName returns the English name or an empty string here, so
                        // nodeNameEn becomes that value.
                        nodeNameEn = pickedName!!
                        nodeNameLocal = currentServer.enSimpleName
                        proxyIp = currentServer.nodeIp
                        nodeDelay = currentServer.delay.toInt()
                        return
                    }
                }
            } catch (e: java.lang.Exception) {
            }
        }


        /**
         * Takes the flag and does nothing with it, as does setStatsEnabled.
         */
        fun setDebugMode(debugMode: Boolean) {
        }

        fun setStatsEnabled(statsEnabled: Boolean) {
        }

        /**
         * Both branches read nodeNames.en, so the result is the English name whatever the
         * language. It is an empty string when the list is empty, the entry is null or the names
         * are missing. A bad index into a non-empty list throws IndexOutOfBoundsException.
         */
        fun pickNodeName(servers: List<MeowServerInfo>, index: Int): String? {
            // 获取language配置
            val language = LocaleManager.getLocale(instance.applicationContext).getLanguage()
            var nodeNameEn: String? = ""
            if (servers.isEmpty() || servers[index] == null) return nodeNameEn
            if (Locale.ENGLISH.language == language) {
                nodeNameEn = servers[index].nodeNames?.en ?: ""
            } else {
                nodeNameEn = servers[index].nodeNames?.en ?: ""
            }
            return nodeNameEn
        }

        /**
         * Forwards to the given App instance; this and notifyForeground are called only by the
         * lifecycle counter.
         */
        fun notifyBackground(application: App, activity: Activity) {
            application.onBackground(activity)
        }

        fun notifyForeground(application: App, activity: Activity) {
            application.onForeground(activity)
        }


    }

    // 后台
    fun onBackground(activity: Activity) {
    }

    // 前台
    fun onForeground(activity: Activity) {
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any other setup so that companion helpers can reach the context.
        instance = this
        //Mmkv初始化
        MMKV.initialize(this)

        AppInitHelper.init(this)

        App.deviceId = DeviceIdUtil.getDeviceId(this)

        // Makes Glide keep its request under this id rather than the plain view tag, which leaves
        // View.setTag free for other code.
        ViewTarget.setTagId(R.id.glide_tag)
        createNotificationChannel(this)
        val app = this
        // 延迟初始化
        Handler().postDelayed({
            Thread { initSdk(app) }.start()
        }, 500) // 延迟500毫秒后执行
        initServices()
        registerLifecycleCallbacks()
    }

    fun initServices() {
        startService(Intent(this, MeowConnectService::class.java))
    }
     fun createNotificationChannel(context: Context) {
        try {
            // 创建通知渠道（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Minimum importance with no lights, badge or sound, plus secret lock-screen
                // visibility, keeps notifications on this channel quiet and hidden from the lock
                // screen. Creating the same id on each launch does not reset settings the user has
                // changed.
                val channel = NotificationChannel(
                    "COM.MEOWRPROXY.SPEED.TOOLS",
                    "Meow Proxy",
                    NotificationManager.IMPORTANCE_MIN
                )
                channel.enableLights(false)
                channel.setShowBadge(false)
                channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                channel.setSound(null, null)
                // 获取 NotificationManager 服务
                val notificationManager = context.getSystemService(
                    NotificationManager::class.java
                )
                notificationManager.createNotificationChannel(channel)
            }
        } catch (e: Exception) {
            // 通知渠道创建失败 - 静默处理
        }
    }

    fun registerLifecycleCallbacks() {
        try {
            registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
                // Counts activities between onStart and onStop across the app. Example: A starts
                // (1, foreground), B starts (2), A stops (1), B stops (0, background). A recreated
                // activity stops before its new instance starts, so it fires background and then
                // foreground.
                private var startedCount: Int = 0
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // do nothing
                }

                override fun onActivityDestroyed(activity: Activity) {
                    // do nothing
                }

                override fun onActivityPaused(activity: Activity) {
                    // do nothing
                }

                override fun onActivityResumed(activity: Activity) {
                    // do nothing
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                    // do nothing
                }

                override fun onActivityStarted(activity: Activity) {
                    startedCount++
                    if (startedCount == 1) {
                        notifyForeground(this@App, activity)
                    }
                }

                override fun onActivityStopped(activity: Activity) {
                    startedCount--
                    if (startedCount == 0) {
                        notifyBackground(this@App, activity)
                    }
                }
            })
        } catch (e: Exception) {
            // 生命周期回调注册失败 - 静默处理，避免影响应用启动
        }
    }

}
