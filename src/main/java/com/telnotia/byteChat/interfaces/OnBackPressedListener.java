/*
 * Callback contract with one method, onBackPressed, that returns a boolean to its caller.
 */
package com.telnotia.byteChat.interfaces;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
