/*
 * Holds process-wide mutable state as public static fields: file credentials, config, traffic
 * counters, countdown values, speed-test flags and three lists of server nodes. No method guards
 * access; only the three boolean flags are volatile, and the other fields carry no synchronization
 * of their own.
 */
package com.melnovio.meow.netproxy.remotedata;

import com.melnovio.meow.netproxy.meowdatacfg.ConfigInfo;
import com.melnovio.meow.netproxy.meowdatacfg.MeowServerInfo;

import java.util.ArrayList;
import java.util.List;

public class MeowData {

    public static boolean VPN_UPLOAD_TAG = true;

    /**
     * Both file credentials start null until other code assigns them.
     */
    public static String FileUsername = null;

    public static String FilePassword = null;

    public static ConfigInfo configInfo;

    /**
     * 当前上传流量
     */
    public static Long upload = 0L;

    /**
     * 当前下载流量
     */
    public static Long download = 0L;

    /**
     * 上次上传流量
     */
    public static Long lastUpload = 0L;

    /**
     * 上次下载流量
     */
    public static Long lastDownload = 0L;

    public static String StringCountDown;
    public static String StringCountDownForReport;
    public static long LongCountDown = 0L;
    public static long LongDataUsage = 0L;

    public static volatile boolean speedTestTag = false;
    public static volatile boolean speedTestIsRunning = false;
    public static volatile boolean timerTaskStop = false;
    /**
     * The three node lists start empty and are shared by every caller, so a change made through
     * one reference is seen everywhere.
     */
    public static List<MeowServerInfo> nodesInfoListWithDelaySpeed = new ArrayList<>();
    public static List<MeowServerInfo> nodesInfoListWithDelayDefault = new ArrayList<>();

    public static List<MeowServerInfo> nodesInfoList = new ArrayList<>();

}
