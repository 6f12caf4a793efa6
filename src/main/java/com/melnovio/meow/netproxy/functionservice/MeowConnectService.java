/*
 * VPN service that measures how long a connection has lasted and how many bytes have moved since
 * timing began. TimerReceiver listens for start and stop broadcasts and starts or cancels a
 * CountDownTimer that ticks once per second. Each tick writes the formatted elapsed time, the raw
 * milliseconds and the byte deltas into static MeowData fields, then sends a connect-time
 * broadcast. When the elapsed time reaches the auto-disconnect minutes stored in MMKV, it tells
 * the home screen, marks App as disconnected, stops OpenVPN for server index 0, 1 or 3, and resets
 * the counters. The receiver is registered in onCreate, and both exit and onDestroy unregister it.
 */
package com.melnovio.meow.netproxy.functionservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.melnovio.meow.netproxy.App;
import com.melnovio.meow.netproxy.R;
import com.melnovio.meow.netproxy.remotedata.MeowData;
import com.melnovio.meow.netproxy.ui.MeowActivity;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.OpenVPNServiceMeow;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AppConfig;
import unnamed.FileUtils;
import unnamed.LocaleManager;

// 统计连接时长的VPN服务
public class MeowConnectService extends VpnService {

    // 启动计时的广播action
    public static final String UPDATE_CONNECT_INFO_BROADCAST = "update_connect_info_broadcast";
    /**
     * Created and registered in onCreate; exit and onDestroy each unregister it and catch the
     * exception thrown if it is already unregistered.
     */
    private TimerReceiver timerReceiver;
    // 停止计时的广播action
    public static final String CONNECT_STOP = "connect_stop";
    // 广播中连接类型的extra键
    public static final String UPDATE_CONNECT_TYPE = "connect_type";

    private TrafficStats trafficStats;

    /**
     * Elapsed time in milliseconds, advanced by 1000 on each tick instead of read from a clock;
     * startTimer does not reset it, so only a stop, destroy or auto-disconnect sets it back to 0.
     */
    public long long_milli_seconds = 0;

    @Nullable
    //绑定服务的方式
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so clients cannot bind to this service through this method.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //让该Service变为前台Service
        //只适用于8.0以上版本 （NotificationChannel）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(100029, FileUtils.createNotification(this,getString(R.string.notification_tap_to_app),""));
        }
        //注册广播接收器
        timerReceiver = new TimerReceiver();
        // One filter carries both actions, so TimerReceiver must tell start from stop by the
        // action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CONNECT_INFO_BROADCAST);//开始计时
        filter.addAction(CONNECT_STOP);//停止倒计时
        registerReceiver(timerReceiver, filter);
    }

    //计时器
    public CountDownTimer connectionTimer;

    //启动计时，更新连接时长：小时、分钟、秒
    private void startTimer() {

        try {
            // Cancelling first keeps a repeated start broadcast from leaving two timers running
            // that would both add 1000 per second.
            if (connectionTimer != null) {
                connectionTimer.cancel();
            }
            // Cleared here so new ticks run; any tick that later sees it true cancels its own
            // timer.
            MeowData.timerTaskStop = false;

            // Device-wide byte totals at start, so the download and upload values computed on each
            // tick are deltas since this start.
            MeowData.lastDownload = TrafficStats.getTotalRxBytes();
            MeowData.lastUpload = TrafficStats.getTotalTxBytes();
            // Runs for 86,400,000 ms, which is 24 hours, with a 1000 ms interval.
            connectionTimer = new CountDownTimer(86400000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (MeowData.timerTaskStop) {
                        this.cancel();
                    } else {
                        long_milli_seconds = long_milli_seconds + 1000;

                        // With 3,725,000 ms the hours are 3,725,000 / 3,600,000 = 1, the minutes
                        // are 62 % 60 = 2, and the seconds are 3725 − 3720 = 5; the hours wrap at
                        // 24.
                        String hours = String.format(Locale.ENGLISH, getString(R.string.two_number_unit), (long_milli_seconds / (1000 * 60 * 60)) % 24);

                        String minutes = String.format(Locale.ENGLISH, getString(R.string.two_number_unit), TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds) % 60);

                        // Seconds within the current minute, found as total seconds minus the
                        // whole minutes converted back to seconds.
                        String seconds = String.format(Locale.ENGLISH, getString(R.string.two_number_unit), TimeUnit.MILLISECONDS.toSeconds(long_milli_seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds)));


                        MeowData.StringCountDown = hours + ":" + minutes + ":" + seconds;
                        // The same three values with h, m and s suffixes instead of colons.
                        MeowData.StringCountDownForReport = String.format(Locale.ENGLISH, getString(R.string.two_number_unit), (long_milli_seconds / (1000 * 60 * 60)) % 24) + "h " + String.format(Locale.ENGLISH, getString(R.string.two_number_unit), TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds) % 60) + "m " + String.format(Locale.ENGLISH, getString(R.string.two_number_unit), TimeUnit.MILLISECONDS.toSeconds(long_milli_seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(long_milli_seconds))) + "s";
                        MeowData.LongCountDown = long_milli_seconds;//用来计算当前到底联网多长时间了

                        // 设置中的自动断开时间（分钟）
                        int autoDisconnectTime = MMKV.mmkvWithID("meow_vpn_settings").decodeInt("auto_disconnect_time", 5);

                        MeowData.download = TrafficStats.getTotalRxBytes() - MeowData.lastDownload;
                        MeowData.upload = TrafficStats.getTotalTxBytes() - MeowData.lastUpload;

                        // setPackage limits delivery of this per-second broadcast to receivers in
                        // this app.
                        Intent connectTime = new Intent("meow_proxy_connect_time_broadcast");
                        connectTime.setPackage(getPackageName());
                        sendBroadcast(connectTime);

                        // With the default of 5 minutes the limit is 300,000 ms, which is reached
                        // on the 300th tick.
                        if (MeowData.LongCountDown >= (autoDisconnectTime * 60 * 1000)) {
                            Intent connectTime1 = new Intent("home_broadcast");
                            connectTime1.putExtra("broadcast_type", 1);
                            connectTime1.setPackage(getPackageName());
                            sendBroadcast(connectTime1);
                            App.Companion.setConnected(false);
                            //断开当前的网络连接
                            if (App.Companion.getServerIndex() == 1 || App.Companion.getServerIndex() == 0 || App.Companion.getServerIndex() == 3) {
                                try {
                                    OpenVPNServiceMeow.stopVPN();
                                    if (MeowActivity.timeOutTimer != null) {
                                        MeowActivity.timeOutTimer.cancel();
                                    }
                                    App.Companion.setStatsEnabled(false);
                                    if (connectionTimer != null) {
                                        connectionTimer.cancel();
                                    }
                                    App.Companion.setConnectionState(AppConfig.ConnectState.DISCONNECTED);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    App.Companion.setStatsEnabled(false);
                                    App.Companion.setConnectionState(AppConfig.ConnectState.DISCONNECTED);
                                    if (MeowActivity.timeOutTimer != null) {
                                        MeowActivity.timeOutTimer.cancel();
                                    }
                                }
                            }
                            // Counting stops in every server mode, and the next connection counts
                            // from zero.
                            this.cancel();
                            long_milli_seconds = 0;
                            MeowData.StringCountDown = "00:00:00";
                            MeowData.StringCountDownForReport = "00:00:00";
                            MeowData.LongCountDown = 0;

                        }
                    }

                }

                // No action runs when the 24 hours run out, so counting just stops and the
                // counters keep their last values.
                @Override
                public void onFinish() {

                }
            }.start();
        }catch (Exception e){
        }

    }

    //注销广播接收器
    public void exit() {
        // Only the receiver is removed here; a running timer keeps ticking until it is cancelled
        // elsewhere.
        try {
            if (timerReceiver != null) {
                unregisterReceiver(timerReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void attachBaseContext(Context newBase) {
        //初始化语言切换
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the base context is wrapped, so the getString calls in each tick
            // resolve against the wrapped context.
            super.attachBaseContext(LocaleManager.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A stop cancels the timer and clears the reference, so a later start builds a fresh
            // timer from 0 ms.
            if (CONNECT_STOP.equals(action)) {//关闭计时器
                if (null != connectionTimer) {
                    connectionTimer.cancel();
                    long_milli_seconds = 0;
                    connectionTimer = null;
                }
            } else if (intent.getIntExtra(UPDATE_CONNECT_TYPE, 0) == 0) {
                startTimer();
            }


        }
    }

    @Override
    public void onDestroy() {
        //注销广播
        try {
            if (timerReceiver != null) {
                unregisterReceiver(timerReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //销毁计时器
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
            long_milli_seconds = 0;

        }
        super.onDestroy();
    }

}
