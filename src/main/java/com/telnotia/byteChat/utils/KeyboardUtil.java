/*
 * Shows and hides the soft keyboard through the InputMethodManager taken from the given view's
 * context. Each method skips the request when that service is null, and returns false either way.
 */
package com.telnotia.byteChat.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil{

    public static boolean openKeyboard(View v, EditText editTextChatInput){
        InputMethodManager inputMethodManager =
                (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null){
            // Open the keyboard.
            inputMethodManager.showSoftInput(editTextChatInput, InputMethodManager.SHOW_IMPLICIT);
        }

        // The result is false whether or not the request was made, so callers cannot learn from it
        // whether the keyboard appeared.
        return false;
    }

    public static boolean closeKeyboard(View v){

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm != null){
            // The hide request is tied to the window v belongs to, not to any particular EditText.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }
}
