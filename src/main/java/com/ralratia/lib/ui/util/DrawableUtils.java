/*
 * Turns drawables into bitmaps sized by a requested width. getVehicleBitmap draws a StyleKit
 * vehicle shape into a square bitmap. The public getBitmap looks up a resource and branches on its
 * type: raster images are decoded and scaled with their aspect ratio kept, and vector images go to
 * the private overload, which draws them at the matching height. Any other drawable type makes it
 * throw IllegalArgumentException.
 */
package com.ralratia.lib.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

import com.ralratia.lib.ui.stylekit.StyleKit;

/**
 * Helper methods for turning drawables into bitmaps.
 */
public class DrawableUtils {

    /**
     * Draws the vehicle image into a square bitmap.
     *
     * @param desiredWidth the width and height of the bitmap
     * @return the bitmap
     */
    public static Bitmap getVehicleBitmap(int desiredWidth) {
        float width = (float)desiredWidth;
        Bitmap out = Bitmap.createBitmap(desiredWidth, desiredWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        // AspectFit scales the shape to fit the full square, so for desiredWidth 100 it fits
        // inside the 0,0–100,100 rectangle.
        StyleKit.drawVehicleTop(canvas, new RectF(0, 0, width, width),
                StyleKit.ResizingBehavior.AspectFit, StyleKit.mainFillColor);

        return out;
    }

    /**
     * Gets a bitmap from a given drawable resource.
     *
     * @param context the current context
     * @param resourceId the drawable resource
     * @param desiredWidth the dimension to accommodate
     * @return the bitmap
     */
    public static Bitmap getBitmap(Context context, int resourceId, int desiredWidth) {
        Bitmap bitmap;
        Drawable image = ContextCompat.getDrawable(context, resourceId);
        if (image instanceof BitmapDrawable) {
            Bitmap outBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // The height keeps the source proportions, so a 200x100 resource at desiredWidth 50
            // becomes 50x25.
            bitmap = Bitmap.createScaledBitmap(outBitmap,
                                               desiredWidth,
                                               getHeightFromWidth(outBitmap.getWidth(), outBitmap.getHeight(), desiredWidth),
                                               true);
            // createScaledBitmap can return its input when the size already matches, so the
            // decoded bitmap is recycled only when it differs from the returned one.
            if (bitmap != outBitmap) outBitmap.recycle();
        } else if (image instanceof VectorDrawable) {
            bitmap = getBitmap((VectorDrawable) image, desiredWidth);
        } else {
            // A null from getDrawable also lands here, because instanceof is false for null.
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    private static Bitmap getBitmap(VectorDrawable vectorDrawable, int desiredWidth) {
        // Worked in double so the ratio keeps its fraction, for example a 24x48 intrinsic size at
        // width 100 gives 200.
        final double desiredHeight = (double) vectorDrawable.getIntrinsicHeight() / (double) vectorDrawable.getIntrinsicWidth() * desiredWidth;

        Bitmap bitmap = null;
        // When either dimension is not positive (for example desiredWidth 0), no bitmap is made
        // and null is returned through the public getBitmap.
        if (desiredHeight > 0 && desiredWidth > 0) {
            bitmap = Bitmap.createBitmap(desiredWidth, (int) desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds cover the whole canvas, so the vector is drawn scaled to the bitmap's
            // size.
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        }

        return bitmap;
    }

    private static int getHeightFromWidth(double originalWidth, double originalHeight, double desiredWidth) {
        // The result is truncated toward zero, so 640x480 at width 100 gives 75.
        return (int)(desiredWidth / originalWidth * originalHeight);
    }

}
