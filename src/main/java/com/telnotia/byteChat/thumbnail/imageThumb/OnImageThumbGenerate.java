/*
 * Callback that the thumbnail task invokes with "success" or "failed".
 */
package com.telnotia.byteChat.thumbnail.imageThumb;

public interface OnImageThumbGenerate {
    void onImageThumbGenerate(String res);
}
