/*
 * Shows a fixed paragraph, repeated twice, as a justified text view inside the full-screen view of
 * FullScreenView under the title test title.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.telnotia.byteChat.ui.FullScreenView;

public class FullScrTest {
    private static final String TAG = "FullScrTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        sampleTest1(context, linearLayout, "M");
    }

    private static boolean sampleTest1(Context context, LinearLayout linearLayout, String testData) {
        FullScreenView fullScreenView = new FullScreenView();
        View viewObj = fullScreenView.createTextViewJustified(context, "In Android Java, compressing text usually refers to reducing the size of a string or text data for storage or transmission. This can be done using algorithms like GZIP or Deflater. Here's how you can compress and decompress text in Android using Java:" +
                " In Android Java, compressing text usually refers to reducing the size of a string or text data for storage or transmission. This can be done using algorithms like GZIP or Deflater. Here's how you can compress and decompress text in Android using Java:");
        fullScreenView.showFullScreenView(context,viewObj,linearLayout,"test title");

        // Nothing is verified and the result is always true, so the outcome is judged by looking
        // at the screen.
        return true;
    }
}
