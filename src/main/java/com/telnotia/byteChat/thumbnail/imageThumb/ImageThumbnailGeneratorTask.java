/*
 * Runs thumbnail creation off the UI thread. doInBackground takes an input path and an output
 * path, asks ImageThumbUtil for a 320-pixel-wide thumbnail and returns a code. onPostExecute turns
 * that code into a success or failed string for the listener.
 */
package com.telnotia.byteChat.thumbnail.imageThumb;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.telnotia.byteChat.Log.Log;

import java.util.Locale;

public class ImageThumbnailGeneratorTask extends AsyncTask<String, Void, Integer> {
    String TAG = "ImgThumbGen";
    ImageView imageView;
    private OnImageThumbGenerate listener;

    String inputFilePath;
    String outputFilePath;
    int videoW;
    int videoH;
    int aspectW;
    int aspectH;

    public ImageThumbnailGeneratorTask() {

    }

    /**
     * The no-argument constructor leaves the listener null, so results are then only logged.
     */
    public ImageThumbnailGeneratorTask(ImageView imageView, OnImageThumbGenerate listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // Codes are 1 when the thumbnail was saved, 0 when ImageThumbUtil reported failure, and -1
        // when anything threw, including being given fewer than two path arguments.
        int res = 1;
        try {
            inputFilePath = strings[0];
            outputFilePath = strings[1];
            res = generateThumb(inputFilePath, outputFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            res = -1;

        }
        return res;
    }

    private void notifyResult(String res) {
        if (listener != null) {
            listener.onImageThumbGenerate(res);
        }
    }

    /**
     * Runs on the UI thread, so the listener can update views directly.
     */
    @Override
    protected void onPostExecute(Integer rtnCode) {
        if (rtnCode == 1) {
            Log.d(TAG, "Command execution completed successfully.");
            notifyResult("success");
        } else if (rtnCode == -1) {
            Log.d(TAG, "Command execution cancelled.");
            notifyResult("failed");
        } else {
            Log.d(TAG, String.format(Locale.ENGLISH, "Command execution failed with returnCode=%d.", rtnCode));
            notifyResult("failed");
        }
    }

    public int generateThumb(String inputPath, String thumbPath) {
        return ImageThumbUtil.createAndSaveThumbnail(inputPath, thumbPath, 320) ? 1 : 0;
    }
}
