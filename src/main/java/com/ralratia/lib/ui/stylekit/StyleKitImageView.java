/*
 * Keeps frame, the drawing area inside the padding in view coordinates, and recomputes it on each
 * size change for subclasses to draw into.
 */
package com.ralratia.lib.ui.stylekit;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that subclasses draw with StyleKit into frame, the area inside the padding.
 */
public class StyleKitImageView extends View {

    protected final RectF frame = new RectF();

    public StyleKitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyleKitImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With width 100 and padding 10 all round, the frame runs from 10 to 90 across.
        frame.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }
}
