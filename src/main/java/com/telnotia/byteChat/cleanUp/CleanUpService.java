/*
 * Runs the three temporary-directory clean-ups once each time the service is started, then stops
 * itself. The work runs inside onStartCommand, which for a Service is called on the main thread,
 * so a long clean-up holds that thread. Binding is not offered: onBind returns null.
 */
package com.telnotia.byteChat.cleanUp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnotia.byteChat.Log.Log;

public class CleanUpService  extends Service {
    private static final String TAG = "CleanUpService";
    public Context context = null;
    private static final int NOTIFICATION_ID = 179;
    private static final String CHANNEL_ID = "OffLineCleanUpChannel";

    public CleanUpService() {
        Log.d(TAG,"in CleanUpService constructor");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"on bind!");
        return null;
    }
    @Override
    public void onCreate(){
        super.onCreate();
        // CleanUp needs this context; onCreate runs before onStartCommand, so it is set before
        // cleanUpFiles reads it.
        context = this;
        Log.d(TAG,"on create");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"on start command");
        cleanUpFiles();
        // START_STICKY asks the system to recreate the service if it is killed while started; here
        // stopSelf has already been called.
        return Service.START_STICKY;
    }

    private void cleanUpFiles(){
        Log.d(TAG, "cleanUpFiles");
        CleanUp cu = new CleanUp(context);
        // Send, chat and download temp directories are cleaned in this order, one after another.
        cu.cleanUpSendTemp();
        cu.cleanUpChatTemp();
        cu.cleanUpDownloadTemp();
        stopSelf(); // done: the system stops the service and calls onDestroy
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        Log.d(TAG,"on destroy");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG,"on destroy");
    }
}
