/*
 * Shows a cached JPEG thumbnail in an ImageView, generating it in the background first when none
 * is cached. The generator task calls back onImageThumbGenerate, which reads the handler, view and
 * file name stored by setThumbnail, so those fields are set before the task starts.
 */
package com.telnotia.byteChat.thumbnail.imageThumb;

import android.net.Uri;
import android.widget.ImageView;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.file.InternalFileHandler;

public class ImageThumbnail implements OnImageThumbGenerate {
    private static final String TAG = "ImageThumbnail";
    InternalFileHandler ifh;
    ImageView imageView;
    String fileName;

    public void setThumbnail(InternalFileHandler ifh, ImageView imageView, String rootDir, String fileName) {
        this.ifh = ifh;
        this.fileName = fileName;
        this.imageView = imageView;
        // Thumbnails are stored in the thumbnail directory as the file name plus _thumb.jpg; the
        // output path built below has to match what isExists and getFullPath check later.
        if (!ifh.isExists(ifh.DIR_THUMBNAIL, fileName + "_thumb.jpg")) {
            Log.e(TAG, "set thumbnail executing not exist");
            String org = ifh.getFullPath(rootDir, fileName);
            String out = ifh.internalStorageDir.getAbsolutePath() + "/" + ifh.DIR_THUMBNAIL + "/" + fileName + "_thumb.jpg";
            new ImageThumbnailGeneratorTask(imageView, this).execute(org, out);
            Log.e(TAG, "set thumbnail executed not exist");
        } else {
            String thumbPath = ifh.getFullPath(ifh.DIR_THUMBNAIL, fileName + "_thumb.jpg");
            imageView.setImageURI(Uri.parse(thumbPath));
        }

    }

    @Override
    public void onImageThumbGenerate(String result) {
        if (result.equals("success")) {
            String thumbPath = ifh.getFullPath(ifh.DIR_THUMBNAIL, fileName + "_thumb.jpg");

            // Existence is checked again, so a reported success with no file leaves the view
            // unchanged.
            if (ifh.isExists(ifh.DIR_THUMBNAIL, fileName + "_thumb.jpg")) {
                try {
                    imageView.setImageURI(Uri.parse(thumbPath));
                } catch (Exception e) {
                    Log.e(TAG, "error while setting generated thumbnail");
                    e.printStackTrace();
                }
            }
        }
    }
}
