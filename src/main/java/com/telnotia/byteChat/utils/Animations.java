/*
 * Fades a LinearLayout in or out over 200 ms through its ViewPropertyAnimator.
 */
package com.telnotia.byteChat.utils;

import android.widget.LinearLayout;

public class Animations {
    private static final long DURATION_MS = 200;

    public static void fadeInAnimation(LinearLayout view) {
        view.setAlpha(0f);
        // Starts from fully transparent and leaves visibility alone, so the caller makes the view
        // visible first; the null listener clears any listener left on the shared animator.
        view.animate().alpha(1f).setDuration(DURATION_MS).setListener(null);
    }

    /** Fades the view out, then gives it the visibility endVisibility (GONE or INVISIBLE). */
    public static void fadeOutAnimation(LinearLayout view, int endVisibility) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            view.setVisibility(endVisibility);
            // Alpha is reset once the view is hidden, so a later show is opaque even without
            // fadeInAnimation.
            view.setAlpha(1f);
        });
    }
}
