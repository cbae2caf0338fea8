/*
 * A fixed set of sounds, where resId is final and set once per constant.
 */
package com.telnotia.byteChat.audio;

import com.telnotia.byteChat.R;

/** The short sounds of the chat screen, each with its raw resource. */
public enum Sound2Type {
    MECH_KEY_0(R.raw.mech_key_0),
    MESSAGE_SENT(R.raw.message_1),
    MESSAGE_RECEIVED(R.raw.message_2);

    public final int resId;

    Sound2Type(int resId) {
        this.resId = resId;
    }
}
