/*
 * Callback contract with one no-argument method, onNoPermissionApplied, that returns nothing.
 */
package com.telnotia.byteChat.interfaces;

public interface OnNoPermissionApplied {
    void onNoPermissionApplied();
}
