/*
 * Stands in for the Wi-Fi Direct system service under Robolectric. The static peers and group
 * fields describe the simulated surroundings, discoverPeers and requestPeers report the peers, and
 * connect forms the group only for a listed peer. Every result reaches the app asynchronously,
 * posted to the main looper as a listener call or a broadcast. A test must let the looper run
 * before it can see any effect.
 */
package com.telnotia.byteChat;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi Direct radio of the Robolectric phone: Robolectric's own Wi-Fi P2P shadow, plus peer
 * discovery, which it lacks. Discovery lists the phones in range (peers); when the app asks to
 * connect to one of them, the group that the run handed in (group) forms.
 */
@Implements(WifiP2pManager.class)
public class P2pRadio extends ShadowWifiP2pManager {
    /**
     * Both fields are static, so every shadow instance shares them with the test code that fills
     * them; nothing here clears them.
     */
    public static final List<WifiP2pDevice> peers = new ArrayList<>();
    public static WifiP2pInfo group;

    private static void broadcast(String action) {
        // Posting instead of sending at once means receivers run only when the main looper
        // advances, as they would after a real radio event.
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)));
    }

    /** A phone as discovery lists it, free to connect. */
    public static WifiP2pDevice phone(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** Another phone comes in range while the app discovers. */
    public static void inRange(WifiP2pDevice device) {
        peers.add(device);
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        // With no peers there is nothing to report, so only the success callback fires.
        if (!peers.isEmpty()) broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // The list is copied at call time, so a phone that comes in range later does not change a
        // list already handed out.
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        super.connect(channel, config, listener);
        // The group forms only when the run has supplied group info and the address asked for
        // belongs to a listed peer. Otherwise the parent shadow only records the connect.
        if (group != null && peers.stream().anyMatch(p -> p.deviceAddress.equals(config.deviceAddress))) {
            setGroupInfo(channel, new WifiP2pGroup());
            setConnectionInfo(channel, group);
            broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        }
    }
}
