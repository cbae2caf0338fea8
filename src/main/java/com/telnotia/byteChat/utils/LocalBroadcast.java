/*
 * Wraps app-only Intent broadcasts that carry one text extra. A subclass registers a receiver per
 * event and key with createLocalBroadcastReceiver, and every matching broadcast sent with
 * sendLocalBroadcast reaches its onReceiveInterface. The same context must later unregister that
 * receiver.
 */
package com.telnotia.byteChat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * App-internal broadcasts: an event name with one key and its text value. A subclass receives them
 * in onReceiveInterface.
 */
public abstract class LocalBroadcast {
    Context context;

    public LocalBroadcast(Context context) {
        this.context = context;
    }

    public abstract void onReceiveInterface(String key, String data);

    /** Registers on this object's context; the caller unregisters the returned receiver. */
    public BroadcastReceiver createLocalBroadcastReceiver(String event, String key) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // data is null when the broadcast lacks this key.
                onReceiveInterface(key, intent.getStringExtra(key));
            }
        };
        IntentFilter filter = new IntentFilter(event);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver to
        // it.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        return receiver;
    }

    public void unregisterLocalBroadcast(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Context context, String event, String key, String value) {
        Intent intent = new Intent(event);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
