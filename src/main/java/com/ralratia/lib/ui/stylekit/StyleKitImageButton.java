package com.ralratia.lib.ui.stylekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button with a StyleKit image left of its label. The image is a square as tall as the space
 * inside the padding; subclasses draw it into a bitmap of frame's size and hand back the drawable.
 */
public abstract class StyleKitImageButton extends AppCompatButton {

    protected final RectF frame = new RectF();

    public StyleKitImageButton(Context context) {
        super(context);
    }

    public StyleKitImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyleKitImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    abstract Drawable getDrawable();

    abstract void drawButtonImage(Bitmap bitmap);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            onBitmapDataChanged();
        }
    }

    /**
     * Redraws the image; does nothing until the button has a height.
     */
    protected void onBitmapDataChanged() {
        int side = getHeight() - getPaddingTop() - getPaddingBottom();
        if (side <= 0) {
            return;
        }
        frame.set(0, 0, side, side);
        drawButtonImage(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        Drawable drawable = getDrawable();
        drawable.setBounds(0, 0, side, side);
        setCompoundDrawables(drawable, null, null, null);
    }
}
