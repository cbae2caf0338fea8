package com.telnotia.byteChat.wifiDirect;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;

import com.telnotia.byteChat.Log.Log;

/**
 * Keeps Wi-Fi Direct running in the background: passes the Wi-Fi P2P broadcasts to
 * WiFiDirectManager and starts peer discovery.
 */
public class WifiDirectService extends Service {
    private static final String TAG = "WifiDirectService";
    WiFiDirectManager wiFiDirectManager;
    WiFiDirectBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        wiFiDirectManager = new WiFiDirectManager(this);
        receiver = new WiFiDirectBroadcastReceiver(wiFiDirectManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
        wiFiDirectManager.discoverPeers(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
