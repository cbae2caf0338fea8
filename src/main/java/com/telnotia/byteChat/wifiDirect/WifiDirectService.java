/*
 * Runs as a started service that owns one WiFiDirectManager for its whole life. onCreate wires a
 * WiFiDirectBroadcastReceiver to the manager and starts discovery, and the manager then calls back
 * into this class. Each peer list update picks one available peer through DirectDeviceSorter and
 * asks to connect to it. The outcome of that request is written back through the same sorter with
 * a time stamp, and onDestroy unregisters the receiver registered in onCreate.
 */
package com.telnotia.byteChat.wifiDirect;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps Wi-Fi Direct running in the background: passes the Wi-Fi P2P broadcasts to
 * WiFiDirectManager, starts peer discovery and asks to connect to the peer that
 * DirectDeviceSorter ranks first.
 */
public class WifiDirectService extends Service implements WiFiDirectManager.WiFiDirectListener {
    private static final String TAG = "WifiDirectService";
    WiFiDirectManager wiFiDirectManager;
    WiFiDirectBroadcastReceiver receiver;
    /**
     * The peer of the latest connect request, kept so the success or failure callback can be
     * credited to it; null until the first request.
     */
    WifiP2pDevice askedPeer;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        wiFiDirectManager = new WiFiDirectManager(this);
        wiFiDirectManager.setWiFiDirectListener(this);
        receiver = new WiFiDirectBroadcastReceiver(wiFiDirectManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // The four Wi-Fi P2P actions cover radio state, the peer list, the connection and this
        // device's details; the receiver passes them to the manager.
        registerReceiver(receiver, filter);
        wiFiDirectManager.discoverPeers(this);
    }

    @Override
    public void onDiscoveryStarted() {
        Log.d(TAG, "discovery started");
    }

    @Override
    public void onDiscoveryFailed() {
        Log.d(TAG, "discovery failed");
    }

    @Override
    public void onPeersUpdated(List<WifiP2pDevice> peers) {
        DirectDeviceSorter sorter = new DirectDeviceSorter(this);
        Map<String, WifiP2pDevice> available = new LinkedHashMap<>();
        for (WifiP2pDevice peer : peers) {
            // Only peers free to connect are kept, keyed by the sorter's id built from name and
            // address with an empty third part; the LinkedHashMap keeps discovery order and keeps
            // only the last device for a repeated id.
            if (peer.status == WifiP2pDevice.AVAILABLE) available.put(sorter.create_device_id(peer.deviceName, peer.deviceAddress, ""), peer);
        }
        ArrayList<String> ranked = sorter.sort_direct_device(new ArrayList<>(available.keySet()));
        // With no available peer no request is made, and askedPeer keeps its earlier value.
        if (ranked.isEmpty()) return;
        askedPeer = available.get(ranked.get(0));
        // Every peer update that finds an available peer starts a new request and replaces
        // askedPeer.
        wiFiDirectManager.connectToPeer(askedPeer, this);
    }

    @Override
    public void onConnectionSuccess() {
        recordConnect(1);
    }

    @Override
    public void onConnectionFailed() {
        recordConnect(-1);
    }

    // the outcome of the last connect asked for, read by the next ranking
    private void recordConnect(int result) {
        // Success is stored as 1 and failure as -1, with the current time in milliseconds.
        if (askedPeer != null) new DirectDeviceSorter(this).add_direct_device(askedPeer.deviceName,
                askedPeer.deviceAddress, "", result, TimeUtil.getTimeStampMillisString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts discovery again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
