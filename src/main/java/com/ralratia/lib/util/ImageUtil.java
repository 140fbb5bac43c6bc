/*
 * Reads, deletes and writes bitmap files. getImage and deleteImage take a name relative to the
 * context's files directory. The saveImage overloads write JPEG at quality 90 to a File chosen by
 * the caller, and the three-argument form first rescales so the longer side equals maxDimension.
 * Errors are logged and reported as null or false, and tryCloseStream closes streams for both
 * reading and saving.
 */
package com.ralratia.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class ImageUtil {
    /**
     * Retrieve an image from file storage
     * @param filename Filename to use
     * @return Bitmap image (or null if unsuccessful)
     */
    public static Bitmap getImage(String filename, Context context) {
        Timber.i("Retrieving image %s", filename);

        Bitmap bitmap = null;

        File file;
        FileInputStream fis = null;

        file = new File(context.getFilesDir(), filename);

        // Does file exist?
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                // decodeStream yields null for data it cannot decode, so bitmap stays null in that
                // case as well as when opening fails.
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (IOException e) {
                Timber.e(e, "Error retrieving bitmap");
            }

            // tryCloseStream ignores a null stream, so this also runs when the FileInputStream
            // could not be opened.
            tryCloseStream(fis);
        }

        return bitmap;
    }

    public static boolean deleteImage(String filename, Context context) {
        // A file that does not exist counts as success; only a delete that fails returns false.
        boolean result = true;

        File file = new File(context.getFilesDir(), filename);

        // Does file exist?
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                // failed to delete image
                result = false;
            }
        }

        return result;
    }

    public static boolean saveImage(Bitmap bitmap, File file) {
        Timber.i("Saving image to file");

        boolean success = true;

        if (bitmap != null && file != null) {
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);
                // success depends only on whether an IOException was thrown, not on the boolean
                // that compress returns.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            } catch (IOException e) {
                success = false;
                Timber.e(e, "Error saving bitmap");
            } finally {
                // Runs on both the success and the exception path, so the stream is closed either
                // way.
                tryCloseStream(fos);
            }
        } else {
            Timber.w("Couldn't save image as bitmap or file was null");
            success = false;
        }


        return success;
    }

    public static boolean saveImage(Bitmap bitmap, File file, double maxDimension) {
        Timber.i("Saving image to file with new dimension");
        boolean success = false;

        // Zero and negative dimensions are rejected along with null arguments.
        if (bitmap != null && file != null && !(maxDimension <= 0)) {
            double outPixelHeight;
            double outPixelWidth;

            double existingPixelHeight = bitmap.getHeight();
            double existingPixelWidth = bitmap.getWidth();

            // Rescale to ensure max dimension less than "dimension"
            if (existingPixelHeight > existingPixelWidth) {
                outPixelHeight = maxDimension;
                outPixelWidth = (int) Math.round(outPixelHeight / existingPixelHeight * existingPixelWidth);
            } else {
                outPixelWidth = maxDimension;
                outPixelHeight = (int) Math.round(outPixelWidth / existingPixelWidth * existingPixelHeight);
            }

            // filter false scales without bilinear filtering.
            Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)outPixelWidth, (int)outPixelHeight, false);

            // Hands off to the two-argument overload, so the format, quality and stream closing
            // are the same.
            success = saveImage(rescaledBitmap, file);
        } else {
            Timber.w("Couldn't save image as bitmap, file or dimension was invalid");
            success = false;
        }

        return success;
    }

    /**
     * Try to close the given stream
     *
     * @param c Stream to close (if non-null)
     */
    private static void tryCloseStream(Closeable c) {
        // A failure to close is only logged and does not change the caller's result.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Timber.e(e, "Failed to close stream");
            }
        }
    }
}
