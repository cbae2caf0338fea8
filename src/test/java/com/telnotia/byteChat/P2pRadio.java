package com.telnotia.byteChat;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The Wi-Fi Direct radio of the Robolectric phone: Robolectric's own Wi-Fi P2P shadow, plus peer
 * discovery, which it lacks (discovery succeeds; the peer list is empty until a group forms).
 */
@Implements(WifiP2pManager.class)
public class P2pRadio extends ShadowWifiP2pManager {

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(new WifiP2pDeviceList()));
    }
}
