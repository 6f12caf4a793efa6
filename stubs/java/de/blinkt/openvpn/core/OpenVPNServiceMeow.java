// Stand-in for the OpenVPN engine library's VPN service (de.blinkt.openvpn.core.OpenVPNServiceMeow): no tunnel,
// only the state and byte-count reports the engine sends, each from the engine's own thread.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OpenVPNServiceMeow extends Service {
    private static final long REPLY_DELAY_MS = 300;
    // One thread, so a stop's report always comes before the next start's.
    private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "openvpn-standin");
        thread.setDaemon(true);
        return thread;
    });
    // Bumped by every start and stop; a report of an older tunnel is dropped.
    private static volatile int tunnel;

    /** Replaces any running tunnel; when the engine answers it reports CONNECTED, then byte counts each second. */
    public static synchronized void startTunnel(boolean answers) {
        int id = ++tunnel;
        if (answers) engine.schedule(() -> report(id, 0), REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void report(int id, long seconds) {
        if (tunnel != id) return;
        if (seconds == 0) {
            // Straight to CONNECTED; the engine first reports WAIT, AUTH and others.
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED, null);
        } else {
            // Made-up totals: at second 3, 6144 in and 1536 out.
            VpnStatus.updateByteCount(seconds * 2048, seconds * 512);
        }
        engine.schedule(() -> report(id, seconds + 1), 1, TimeUnit.SECONDS);
    }

    public static synchronized void stopVPN() throws RemoteException {
        tunnel++;
        engine.schedule(() -> VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED, null),
                REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IOpenVPNServiceInternal.Stub() {
            @Override
            public boolean stopVPN(boolean replaceConnection) throws RemoteException {
                OpenVPNServiceMeow.stopVPN();
                return true;
            }
        };
    }
}
