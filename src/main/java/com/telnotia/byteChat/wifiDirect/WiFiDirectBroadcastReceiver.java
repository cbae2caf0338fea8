/*
 * Receives Wi-Fi P2P system broadcasts and hands them to the WiFiDirectManager given to its
 * constructor, keeping no other state. Radio on or off changes are only logged. A peers-changed
 * broadcast asks the manager's WifiP2pManager for the current peer list and passes it to
 * updatePeers. Connection changes and this-device changes both make the manager rebuild its
 * connected-peer list with the receiving context.
 */
package com.telnotia.byteChat.wifiDirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.telnotia.byteChat.Log.Log;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    private final String TAG="WiFiDBroadcastReceiver";
    private final WiFiDirectManager mWiFiDirectManager;

    public WiFiDirectBroadcastReceiver( WiFiDirectManager mWiFiDirectManager) {
        super();
        this.mWiFiDirectManager = mWiFiDirectManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "inReceive");
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi P2P is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // A missing EXTRA_WIFI_STATE yields the default -1, which never equals
            // WIFI_P2P_STATE_ENABLED, so it is logged as off.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.d(TAG, "WIFI is on");
                // Wifi P2P is enabled

            } else {
                // Wi-Fi P2P is not enabled
                Log.d(TAG, "WIFI is off");
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Request available peers from the Wi-Fi P2P manager
            Log.d(TAG, "Request available peers from the Wi-Fi P2P manager");
            // requestPeers is asynchronous; the lambda runs later on the manager's channel looper
            // and replaces the manager's shared static peer list.
            mWiFiDirectManager.mManager.requestPeers(mWiFiDirectManager.mChannel,
                    peerList -> mWiFiDirectManager.updatePeers(peerList) );
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            Log.d(TAG,"WIFI_P2P_CONNECTION_CHANGED_ACTION");
            // Any connection change re-reads group membership instead of reading the broadcast's
            // extras.
            mWiFiDirectManager.getConnectedPeers(context);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG,"WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            mWiFiDirectManager.getConnectedPeers(context);
        }
    }

}
