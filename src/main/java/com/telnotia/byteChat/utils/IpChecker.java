package com.telnotia.byteChat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Static helpers for the device's own addresses and current network.
 */
public class IpChecker {

    private static final String TAG = "IpChecker";

    /**
     * Checks if the given IP address corresponds to any local interface.
     *
     * @param ipAddress The IP address to check.
     * @param context   The application context.
     * @return true if the IP matches any local device interface, false otherwise.
     */
    public static boolean isLocalIp(String ipAddress, Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                for (InetAddress address : Collections.list(addresses)) {
                    // The match is exact text against getHostAddress, so IPv6 values, which may
                    // carry a "%scope" suffix, must be written the same way.
                    if (address.getHostAddress().equals(ipAddress)) {
                        return true; // Matches one of the device's interface addresses
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface list reaching Collections.list, ends in
            // false rather than an exception.
            Log.e(TAG, "Error checking local IP", e);
        }
        return false;
    }

    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    /**
     * Checks if the device is currently connected to Wi-Fi.
     *
     * @return true if connected to Wi-Fi, false otherwise.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        // With no active network nc is null and the result is false.
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

}
