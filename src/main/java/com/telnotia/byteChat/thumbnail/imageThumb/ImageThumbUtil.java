package com.telnotia.byteChat.thumbnail.imageThumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageThumbUtil {

    /**
     * Fits the image in a targetWidth box. Landscape gets width targetWidth, while portrait and
     * square get height targetWidth. For example, with 320, 4000x3000 gives 320x240 and 3000x4000
     * gives 240x320.
     */
    public static boolean createAndSaveThumbnail(String input, String output, int targetWidth) {
        // Load the original bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth/outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input , options);

        // Calculate the target height while maintaining the aspect ratio
        float aspectRatio = (float) options.outWidth / options.outHeight;
        int targetHeight;

        if (aspectRatio > 1) {
            // Landscape orientation (width is larger than height)
            targetHeight = Math.round(targetWidth / aspectRatio);
        } else {
            // Portrait orientation (height is larger than width)
            targetHeight = targetWidth;
            targetWidth = Math.round(targetWidth * aspectRatio);
        }

        // Calculate the sample size to reduce memory usage
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Decode the bitmap with the calculated sample size
        options.inJustDecodeBounds = false;
        Bitmap originalBitmap = BitmapFactory.decodeFile(input , options);

        // Resize the bitmap
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);

        // Save the resized bitmap to the specified path
        return saveBitmapToFile(resizedBitmap, output , Bitmap.CompressFormat.JPEG, 85);  // Quality parameter is set to 85
    }

    // Calculate the inSampleSize value to reduce memory usage
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Save the provided bitmap to the specified file path
    private static boolean saveBitmapToFile(Bitmap bitmap, String outputPath, Bitmap.CompressFormat format, int quality) {
        FileOutputStream outputStream = null;
        try {
            File outputFile = new File(outputPath);
            File parentDir = outputFile.getParentFile();

            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();  // Create the directory structure if it doesn't exist
            }

            outputStream = new FileOutputStream(outputFile);
            bitmap.compress(format, quality, outputStream);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
            bitmap.recycle();
        }
    }
}
