package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.IpChecker;

public class IpCheckerTest {
    private static final String TAG = "IpCheckerTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        checkIpTest(context, linearLayout, "127.0.0.1");
        checkIpTest(context, linearLayout, "192.168.43.1");
        checkIpTest(context, linearLayout, "0.0.0.0");
        checkIpTest(context, linearLayout, "10.8.55.11");
    }

    private static boolean checkIpTest(Context context, LinearLayout linearLayout, String testData) {
        // The result is only logged and returned; no expected value is compared.
        boolean isLocal  = IpChecker.isLocalIp(testData,context);
        Log.d(linearLayout, TAG, "ip " +testData +" isLocal:"+isLocal  );
        return isLocal ;
    }
}
