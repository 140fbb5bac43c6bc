package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A slide of the sliding panel that shows a booking. Subclasses inflate their own layout in init,
 * which their constructors call.
 */
public abstract class BookingSlide extends LinearLayout {

    public BookingSlide(Context context) {
        super(context);
    }

    public BookingSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookingSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void init(Context context);
}
