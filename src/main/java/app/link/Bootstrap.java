/*
 * Chooses how new sockets are routed: every socket passed to bindSocket or bindUdpSocket goes to
 * whichever binder currentFactory holds. The default binder leaves sockets untouched, while the
 * Wi-Fi binder looks up a Wi-Fi network through ConnectivityManager and binds the socket to it.
 * The static initializer builds both binders once and starts in Wi-Fi mode. setNormalFactory and
 * setWifiFactory switch the shared currentFactory for all later calls, and sockets already bound
 * keep their binding.
 */
package app.link;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.core.WifiService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Bootstrap {
    public static SocketFactoryBinder normalFactory;
    public static SocketFactoryBinder wifiFactory;

    /**
     * Implementations route a socket to a network and return nothing, so a caller cannot tell a
     * bound socket from one left as it was.
     */
    public interface SocketFactoryBinder {
        void bindUdpSocket(DatagramSocket socket);
        void bindSocket(Socket socket);
    }

    /**
     * Leaves every socket on the system's default routing.
     */
    public static class DefaultSocketFactory implements SocketFactoryBinder {
        @Override
        public void bindUdpSocket(DatagramSocket socket) {

        }

        @Override
        public void bindSocket(Socket socket) {

        }
    }

    @TargetApi(21)
    public static class WifiSocketFactory implements SocketFactoryBinder {
        public ConnectivityManager connectivityManager;

        public WifiSocketFactory() {
            try {
                // If the lookup throws, connectivityManager stays null, so selectNetwork returns
                // null and every bind on this instance does nothing.
                connectivityManager = (ConnectivityManager)WifiService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                if (WifiService.enabled)
                    LinkLog.logError("socket factory", "WifiSocketFactory init Exception:" +e);
            }
        }

        @TargetApi(22)
        @Override
        public void bindUdpSocket(DatagramSocket socket) {
            // The network is looked up again on every call, so the next socket picks up any change
            // in Wi-Fi state.
            Network network = selectNetwork();
            if (WifiService.enabled)
                LinkLog.logDebug("socket factory", "bind udp Socket " + network);
            // With no suitable network the socket keeps default routing.
            if (network != null) {
                try {
                    network.bindSocket(socket);
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void bindSocket(Socket socket) {
            Network network = selectNetwork();
            if (WifiService.enabled)
                LinkLog.logDebug("socket factory", "bind Socket " + network);
            if (network != null) {
                try {
                    network.bindSocket(socket);
                } catch (IOException e) {
                }
            }
        }

        // Prefers a Wi-Fi network with internet access, otherwise the first Wi-Fi network that is not P2P.
        public Network selectNetwork() {
            // Example: networks [A Wi-Fi with internet, B Wi-Fi without internet, C cellular] give
            // A, [B, D Wi-Fi P2P] give B, and cellular alone gives null. If several Wi-Fi networks
            // have internet, the last one in getAllNetworks order wins because the loop overwrites
            // platformNet.
            if (connectivityManager == null)
                return null;
            Network platformNet = null;
            Network[] networks = connectivityManager.getAllNetworks();
            if (WifiService.enabled) {
                LinkLog.logDebug("socket factory", "------- network start ---------");
                for (Network network: networks) {
                    LinkLog.logDebug("socket factory", "++ " + network);
                    LinkLog.logDebug("socket factory", "++ networkCapabilities " + connectivityManager.getNetworkCapabilities(network));
                }
                LinkLog.logDebug("socket factory", "------- network end ---------");
            }
            List<Network> wifiNets = new ArrayList<>();
            for (Network network : networks) {
                NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(network);
                if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        platformNet = network;
                    } else if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                        wifiNets.add(network);
                    }
                }
            }
            if (platformNet != null)
                return platformNet;
            return wifiNets.size() > 0 ? wifiNets.get(0) : null;
        }
    }

    public static SocketFactoryBinder currentFactory ;

    static {
        normalFactory = new DefaultSocketFactory();
        // Only API levels above 22 get the Wi-Fi binder; on older devices both fields refer to the
        // same no-op binder, so switching modes changes nothing.
        if (Build.VERSION.SDK_INT > 22) {
            wifiFactory = new WifiSocketFactory();
        } else {
            wifiFactory = normalFactory;
        }
        // Wi-Fi routing is the starting mode until setNormalFactory is called.
        currentFactory = wifiFactory;
    }

    public static void bindUdpSocket(DatagramSocket socket) {
        currentFactory.bindUdpSocket(socket);
    }

    public static void bindSocket(Socket socket) {
        currentFactory.bindSocket(socket);
    }

    public static void setNormalFactory() {

        currentFactory = normalFactory;
        if (WifiService.enabled)
            LinkLog.logDebug("socket factory", "setNormalFactory");
    }

    public static void setWifiFactory() {
        currentFactory = wifiFactory;
        if (WifiService.enabled)
            LinkLog.logDebug("socket factory", "setWifiFactory");
    }
}
