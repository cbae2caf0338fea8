/*
 * Wraps Android's WifiP2pManager around one channel created at construction, and reports
 * discovery, connection and peer-list outcomes to an optional WiFiDirectListener. Peers are kept
 * in two static lists shared by every instance: mPeers, refilled by updatePeers, and
 * connectedPeers, cleared and refilled by getConnectedPeers from the current group's clients.
 * getConnectedPeers then calls requestConnInfo. When a group is formed and this device is a
 * client, requestConnInfo opens a SocketClient to the group owner's address and runs a
 * Chat3NotifierClient for it on a background thread. The listener is read when each callback
 * fires, so one set after a request still receives its result.
 */
package com.telnotia.byteChat.wifiDirect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.chat3.Chat3NotifierClient;
import com.telnotia.byteChat.socketComm.SocketClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WiFiDirectManager {
    private final String TAG="WiFiDirectManager";
    private final Context mContext;
    public WifiP2pManager mManager;
    public WifiP2pManager.Channel mChannel;
    /**
     * The constructor assigns a fresh list here, so creating a second manager replaces the list
     * every caller sees.
     */
    public static List<WifiP2pDevice> mPeers;
    /**
     * Grows in connectToPeer's success callback and is emptied and rebuilt by getConnectedPeers,
     * so entries added on connect last only until the next rebuild.
     */
    public static List<WifiP2pDevice> connectedPeers = new ArrayList<>();
    private WiFiDirectListener mListener;

    public WiFiDirectManager(Context mContext) {
        Log.d(TAG, "in Wifi direct manager construct");
        this.mContext = mContext;
        this.mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for this channel run on the main thread; the null ChannelListener means no
        // notice arrives if the framework drops the channel.
        this.mChannel = mManager.initialize(mContext, Looper.getMainLooper(), null);
        mPeers = new ArrayList<>();
    }

    public void setWiFiDirectListener(WiFiDirectListener mListener) {
        this.mListener = mListener;
    }

    @SuppressLint("MissingPermission")
    public void discoverPeers(Context context) {

            Log.d(TAG, "in dicoverPeers");
            // onSuccess means discovery has started, not that peers were found; found peers arrive
            // later through WIFI_P2P_PEERS_CHANGED_ACTION in the broadcast receiver.
            mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // Discovery process started
                    if (mListener != null) {
                        mListener.onDiscoveryStarted();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    // Handle discovery failure
                    if (mListener != null) {
                        // The reason code is not passed on; the listener only learns that
                        // discovery failed.
                        mListener.onDiscoveryFailed();
                    }
                }
            });
    }

    @SuppressLint("MissingPermission")
    public void connectToPeer(WifiP2pDevice device, Context context) {
        WifiP2pConfig config = new WifiP2pConfig();
        // Only the target's MAC address is set; group owner preference and other settings stay at
        // the framework defaults.
        config.deviceAddress = device.deviceAddress;

        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess() {
                // Connection initiated
                if (mListener != null) {
                    mListener.onConnectionSuccess();
                    // Success here means the connect request was accepted, not that a group
                    // formed, and the device is recorded only when a listener is set.
                    connectedPeers.add(device);
                }
            }

            @Override
            public void onFailure(int reason) {
                // Handle connection failure
                if (mListener != null) {
                    mListener.onConnectionFailed();
                }
            }
        });
    }

    public void updatePeers(WifiP2pDeviceList peerList) {

        // Clearing and refilling in place keeps the same list object, so the listener and any
        // other holder of mPeers see the new contents; the listener gets that shared list, not a
        // copy.
        mPeers.clear();
        mPeers.addAll(peerList.getDeviceList());

        if (mListener != null) {
            mListener.onPeersUpdated(mPeers);
        }
    }

    @SuppressLint("MissingPermission")
    public void getConnectedPeers(Context context) {
        Log.d(TAG, "in getConnectedPeers");
        // Cleared before the asynchronous request, so until the callback runs, and for good if no
        // group exists, the list is empty.
        connectedPeers.clear();
        // collect the clients of the current group, then request the connection info
        mManager.requestGroupInfo(mChannel, group -> {
            if (group != null) {
                for (WifiP2pDevice device : group.getClientList()) {
                    Log.d(TAG, "Connected device: " + device.deviceName + " " + device.deviceAddress);
                    connectedPeers.add(device);
                }
                // Chained inside the group callback so connection info is requested only when a
                // group exists.
                requestConnInfo();
            }
        });
    }

    public void sendDataToPeer(WifiP2pDevice peer, byte[] data) {
    }

    public void receiveDataFromPeer(WifiP2pDevice peer, byte[] data) {
    }

    private void disconnect() {
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Disconnected");
            }

            @Override
            public void onFailure(int reason) {
                Log.v(TAG, "Disconnection failed: " + reason);
            }
        });

    }
    //Get IP Address
    public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address whose raw form has 4 bytes (IPv4), in
            // interface enumeration order, so with several active interfaces the result depends on
            // that order; returns null when none matches or enumeration throws.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) { // Check for IPv4 address
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

@SuppressLint("MissingPermission")
    public void requestConnInfo() {
        Log.d(TAG, "requestConnInfo");
        // Runs on the main looper; the null checks below only log, and the later groupFormed test
        // guards the branch that uses the info.
        mManager.requestConnectionInfo(mChannel, wifiP2pInfo -> {
            if (wifiP2pInfo != null) {
                InetAddress groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;
                if (groupOwnerAddress != null) {
                    Log.d(TAG, "Group Owner IP Address: " + groupOwnerAddress.getHostAddress());
                }
                else{
                    Log.d(TAG,"dev_wifip2pInfo.groupOwnerAddress","NULL");
                }
            }
            else{
                Log.d(TAG,"dev_wifip2pInfo","NULL");
            }

            if(wifiP2pInfo != null && wifiP2pInfo.groupFormed)
            {
                if(wifiP2pInfo.isGroupOwner) {
                    Log.d(TAG,"dev_host_side:", "group formed & owner");
                    try {
                        // On the owner side the interfaces' non-loopback IPv4 addresses are
                        // walked, but no client is started.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                            NetworkInterface networkInterface = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();

                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // client side: connect to the group owner
                    String ownerAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                    if (ownerAddress != null){

                        Log.d(TAG,"ownerAddress:"+ownerAddress);
                        // The socket client is created before the chat client thread starts; both
                        // target the same group owner address.
                        SocketClient.createNewSocketClient(ownerAddress, mContext);
                        initiateChatClient(ownerAddress);
                    }
                }
            }
        });
    }
    private void initiateChatClient(String address) {
        try {
            // Each call builds its own single-thread executor, so every call runs its client on a
            // separate thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Chat3NotifierClient client = new Chat3NotifierClient(mContext,"",address,"","");
                client.run();
            });
            executor.shutdown(); // the thread ends once the client has run

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getClientIpFromArp() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are split on runs of spaces: IP in column 0, MAC in column 3. The header
                // line splits into "IP", "address", "HW", "type"..., so column 3 is "type", which
                // fails the MAC pattern and is skipped.
                String[] parts = line.split(" +");
                if (parts != null && parts.length >= 4) {
                    String ip = parts[0];
                    String mac = parts[3];
                    // The pattern accepts any six two-character groups joined by colons, including
                    // the all-zero address of incomplete entries.
                    if (mac.matches("..:..:..:..:..:..")) {
                        Log.d(TAG,"MAC:IP"+mac+" "+ip);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    // Interface for Wi-Fi Direct operations callbacks
    public interface WiFiDirectListener {
        void onDiscoveryStarted();

        void onDiscoveryFailed();

        void onPeersUpdated(List<WifiP2pDevice> peers);

        void onConnectionSuccess();

        void onConnectionFailed();
    }

    public static String statusCodeToString(int statusCode) {
        String[] statusStrings = {"Connected","Invited","Failed","Available","Unavailable"};
        // statusCode must be 0 to 4, in the order of WifiP2pDevice's CONNECTED, INVITED, FAILED,
        // AVAILABLE and UNAVAILABLE; any other value throws ArrayIndexOutOfBoundsException.
        return statusStrings[statusCode];
    }

}
