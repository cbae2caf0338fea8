/*
 * Builds views for a full-screen dialog: a justified TextView for plain text, and a dialog that
 * stacks a title over a scrollable copy of any view. Tapping the title closes the dialog, and the
 * Dialog is returned so the caller can also close it.
 */
package com.telnotia.byteChat.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.text.LineBreaker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnotia.byteChat.Log.Log;

/** Shows a view full screen, under a title, until the title is tapped. */
public class FullScreenView {
    private static final String TAG = "FullScreenView";

    public View createTextViewJustified(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // Spreads the spaces so each full line reaches both edges; the last line of a paragraph
        // stays left aligned.
        textView.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        return textView;
    }

    /** logView, when given, gets a line saying what was shown. */
    public Dialog showFullScreenView(Context context, View view, LinearLayout logView, String title) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 3 this is 48 px on every side.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setOnClickListener(v -> dialog.dismiss());
        ScrollView scrollView = new ScrollView(context);
        // The view is put inside the ScrollView, so it must not already have a parent; long
        // content scrolls under the fixed title.
        scrollView.addView(view);
        root.addView(titleView);
        root.addView(scrollView);
        dialog.setContentView(root);
        dialog.show();
        Log.d(logView, TAG, "full screen view shown: " + title);
        return dialog;
    }
}
