/*
 * Sends every line to Android's log under the caller's tag, with the three-argument forms joining
 * tag2 and the message as "tag2: msg". The LinearLayout overloads log first, then append the same
 * line, prefixed with the tag, as a new TextView.
 */
package com.telnotia.byteChat.Log;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's log: every line goes to Android's log; the LinearLayout forms also add the line to
 * that layout, so in-app test pages show their results.
 */
public class Log {

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /** tag2 names the part of the class that writes the line. */
    public static void d(String tag, String tag2, String msg) {
        android.util.Log.d(tag, tag2 + ": " + msg);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(LinearLayout view, String tag, String msg) {
        d(tag, msg);
        addLine(view, tag + ": " + msg);
    }

    public static void d(LinearLayout view, String tag, String tag2, String msg) {
        d(tag, tag2, msg);
        addLine(view, tag + ": " + tag2 + ": " + msg);
    }

    private static void addLine(LinearLayout view, String line) {
        // A null layout is allowed: the line has already gone to Android's log, and only the view
        // part is skipped. Adding the TextView must happen on the thread that owns the layout,
        // normally the main thread.
        if (view == null) return;
        TextView textView = new TextView(view.getContext());
        textView.setText(line);
        view.addView(textView);
    }
}
