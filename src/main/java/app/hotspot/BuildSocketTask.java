/*
 * Opens a TCP connection to the hotspot owner's host_ip and publishes it as a LinkSession under
 * the store key "client". run takes the port from the owner value peer_port or, if that is absent,
 * keeps the entry's port and starts a UdpClient that may report a different peer port. It then
 * calls tryConnect in rounds with waitBeforeRetry between them, and may set the owner value
 * restart when the peer's SSID differs from check_ssid. execute sets cancelled, which ends every
 * wait loop in this class.
 */
package app.hotspot;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import app.core.HotspotEntry;
import app.core.WifiService;
import app.link.LinkLog;
import app.link.LinkSession;
import app.link.LinkTask;
import app.link.Bootstrap;
import app.link.TcpSocketConnection;
import app.link.UdpClient;
import app.link.UdpServer;
import app.wifi.WifiConnectInfo;

public class BuildSocketTask extends LinkTask {


    /**
     * Number of 500 ms finishConnect polls per round: 10, 20 and 40 polls, about 5, 10 and 20
     * seconds.
     */
    public static final int[] RETRY_DELAYS = {10, 20, 40};
    public String ssid;
    public int port;



    /**
     * Poll budget for the current tryConnect call, reloaded from RETRY_DELAYS at the start of each
     * round.
     */
    public int retriesLeft;

    public boolean cancelled;

    public LinkSession connection;

    public BuildSocketTask(HotspotEntry entry) {
        port = entry.getApInfo().mOwnerPort;
        ssid = entry.getApInfo().mOwnerSSID;
    }

    @Override
    public void execute() {
        cancelled = true;
    }

    public final void tryConnect() {
        int timeLeft = retriesLeft;
        // Each attempt starts with error code 0, so a timeout or cancel ends with code 0 and only
        // an exception sets 1.
        store.setError(0);
        String ipAddress = (String) getOwnerValue("host_ip");
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            Bootstrap.bindSocket(channel.socket());
            // Non-blocking connect lets the loop below poll finishConnect and stop on cancel
            // instead of blocking inside connect.
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(ipAddress, port));
            while (timeLeft > 0 && !cancelled) {
                if (channel.finishConnect()) break;
                timeLeft--;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            if (!cancelled && channel.isConnected()) {
                channel.configureBlocking(true);
                connection = new LinkSession(getOwnerId());
                connection.setDriver(new TcpSocketConnection(channel, port));
                store.setSuccess();
                store.putData("client", connection);
            }
        } catch (Exception e) {
            store.setError(1);
            if (WifiService.enabled) {
                LinkLog.logDebug("BuildSocketTask", "connection exception : " + e);
            }
        }
        //connect fail
        if (!store.isSuccess()) {
            // On any failure the channel and any session are closed so no half-open socket stays
            // behind.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    public final void waitBeforeRetry() {
        // Two 500 ms sleeps, about 1 s in all, cut short once cancelled is set.
        int timeLeft = 2;
        while (!cancelled && timeLeft > 0) {
            timeLeft--;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void run() {
        Integer peerPort = (Integer) getOwnerValue("peer_port");
        String previous = (String) getOwnerValue("check_ssid");
        String ipAddress = (String) getOwnerValue("host_ip");
        UdpClient client = null;
        if (peerPort != null) {
            port = peerPort;
            if (WifiService.enabled) {
                LinkLog.logDebug("BuildSocketTask", "port has got by pre task" + port);
            }
        } else {
            client = new UdpClient(UdpServer.hashName(ssid), ipAddress);
            client.startClient();
        }
        if (WifiService.enabled) {
            LinkLog.logDebug("BuildSocketTask", "start, address = " + ipAddress + " port = " + port);
        }
        // guardFrom bounds the rounds that may retry: with check_ssid set at most 2 rounds run,
        // otherwise 3. E.g. with 3, rounds use 10, 20 then 40 polls, and after the third failure
        // delayIndex is 3, so the else branch runs and the task returns.
        int guardFrom = previous != null ? 2 : 3;
        int delayIndex = 0;
        while (!cancelled) {
            retriesLeft = RETRY_DELAYS[delayIndex];
            if (client != null) {
                // A port reported by the UDP client replaces the current one for this round; -1
                // means none reported yet.
                if (client.getPeerPort() != -1) {
                    port = client.getPeerPort();
                }
            }
            tryConnect();
            delayIndex++;
            if (!store.isSuccess() && !cancelled) {
                if (delayIndex < guardFrom) {
                    WifiConnectInfo connectInfo = new WifiConnectInfo();
                    // Retry only while matchSsid for the hotspot SSID returns something other than
                    // 1; when it returns 1 the failure is final and run returns.
                    if (connectInfo.matchSsid(ssid) != 1) {
                        if (WifiService.enabled) {
                            LinkLog.logDebug("BuildSocketTask", "connect fail, do again");
                        }
                        waitBeforeRetry();
                        continue;
                    }
                } else {
                    // After the last allowed round, a missing peer SSID or one different from
                    // check_ssid asks the owner to restart.
                    if (previous != null && client != null
                            && (client.getPeerSsid() == null || !TextUtils.equals(previous, client.getPeerSsid()))) {
                        putOwnerValue("restart", new Object());
                    }
                }
            }
            if (WifiService.enabled) {
                LinkLog.logDebug("BuildSocketTask", "connect to host done " + store);
            }
            if (client != null) {
                client.stopClient();
            }
            return;
        }
        // Reached only when cancelled; the result is reported as error code 0.
        store.setError(0);
        if (WifiService.enabled) {
            LinkLog.logDebug("BuildSocketTask", "join wifi cancel");
        }
        if (client != null) {
            client.stopClient();
        }
    }

    @Override
    public String getName() {
        return "BuildSocketTask";
    }
}
