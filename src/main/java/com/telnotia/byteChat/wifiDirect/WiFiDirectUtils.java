/*
 * Checks whether Wi-Fi and location are on and, when one is off, sends the user toward turning it
 * on. On Android 10 and later, isWifiEnabled opens the Wi-Fi settings panel; on older versions it
 * switches Wi-Fi on directly. isLocationEnabled tests only the GPS provider and opens location
 * settings. turnOnWiFiLocation uses isWifiEnabled for Wi-Fi but LocationUtils for location.
 */
package com.telnotia.byteChat.wifiDirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.locale.LocationUtils;

public class WiFiDirectUtils {
    Context context;
    public WiFiDirectUtils(Context context)
    {
        this.context=context;
    }
    public boolean isWifiEnabled()
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null && wifiManager.isWifiEnabled())
        {
            return true;
        }
        Intent intent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            intent = new Intent(Settings.Panel.ACTION_WIFI);
            // The cast requires the stored context to be an Activity; request code 1 identifies
            // the panel's result in that Activity's onActivityResult.
            ActivityCompat.startActivityForResult((Activity) context, intent, 1, null);
        }else if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }
        // False even after prompting, because the user's change only happens later.
        return false;
    }
    public boolean isLocationEnabled()
    {
        LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return true;
        }
        Toast.makeText(context, "please turn on location", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
        return false;
    }
    public boolean turnOnWiFiLocation()
    {
        if(!isWifiEnabled())
        {
            Log.d("WifiDirectUtils","turning on WiFi");
        }
        if(!LocationUtils.isLocationEnabled(context))
        {
            LocationUtils.promptEnableLocation(context);
        }
        // True whether or not either prompt was shown, so callers cannot learn the radios' state
        // from it.
        return true;
    }
}
