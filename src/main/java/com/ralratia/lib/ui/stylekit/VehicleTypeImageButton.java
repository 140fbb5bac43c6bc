/*
 * A button whose image is painted into a supplied bitmap by StyleKit routines chosen from an
 * integer attribute code. The passenger count is drawn into the image and repeated in the button's
 * text label. drawButtonImage paints the bitmap and caches it as the drawable that getDrawable
 * returns. setAttributeValue and setNumPassengers both call onBitmapDataChanged and then rewrite
 * the label. The dark flag picks between two parallel switches that differ only in the background
 * colour argument.
 */
package com.ralratia.lib.ui.stylekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import static com.ralratia.lib.ui.stylekit.StyleKit.ResizingBehavior.AspectFill;
import static com.ralratia.lib.ui.stylekit.StyleKit.buttonColor;
import static com.ralratia.lib.ui.stylekit.StyleKit.colorOnButton;

public class VehicleTypeImageButton extends StyleKitImageButton {


    /**
     * Starts at 1, so a label built before setNumPassengers is called reads "1 Pax".
     */
    private int numPassengers = 1;
    /**
     * Code that chooses the drawing routine. It is 0 until set, which falls to the standard-button
     * default.
     */
    private int attribute;
    /**
     * Read only inside drawButtonImage, so a change affects only later bitmap paints.
     */
    private boolean dark;
    /**
     * Null until drawButtonImage has run once, so getDrawable returns null before the first paint.
     */
    private BitmapDrawable bitmapDrawable;
    private String attributeText;

    @SuppressWarnings("unused")
    public VehicleTypeImageButton(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public VehicleTypeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public VehicleTypeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    Drawable getDrawable() {
        return bitmapDrawable;
    }

    @Override
    void drawButtonImage(Bitmap aBitmap) {
        // Wraps the given bitmap so the StyleKit calls draw straight into its pixels.
        Canvas canvas = new Canvas(aBitmap);
        if (dark) {
            doDrawDark(canvas);
        } else {
            doDraw(canvas);
        }
        // Builds a new drawable around the bitmap that was just painted, on every call, replacing
        // the previous cached one.
        bitmapDrawable = new BitmapDrawable(getResources(), aBitmap);
    }

    public int getCurrentAttribute() {
        return attribute;
    }

    /**
     * Both fields are stored before the rebuild and the label update, so the image and the text
     * use the same new code and text.
     */
    public void setAttributeValue(int attributeValue, String text) {
        this.attribute = attributeValue;
        this.attributeText = text;
        onBitmapDataChanged();
        updateText();
    }

    private void updateText() {
        // Example: 3 passengers with text "Any" gives "3 Pax, Any", which the check below extends
        // to "3 Pax, Any Vehicle".
        String text = numPassengers + " Pax, " + attributeText;
        // The case-insensitive test runs on the whole composed label, so any attribute text ending
        // in "any" gets the suffix.
        if (text.toLowerCase().endsWith("any")) {
            text += " Vehicle";
        }
        setText(text);
    }

    @SuppressWarnings("unused")
    public int getNumPassengers() {
        return numPassengers;
    }

    /**
     * Triggers a bitmap rebuild first, then rebuilds the label, so the image and label show the
     * same count.
     */
    public void setNumPassengers(int aValue) {
        // There is no range check, so 0 or negative counts are drawn and printed exactly as given.
        numPassengers = aValue;
        onBitmapDataChanged();
        updateText();
    }

    @SuppressWarnings("unused")
    public void setDark(boolean dark) {
        // Only stores the flag without calling onBitmapDataChanged, so it takes effect the next
        // time drawButtonImage runs.
        this.dark = dark;
    }


    /**
     * Every branch passes the passenger count as a string. The child and access routines also take
     * a second count string.
     */
    private void doDraw(Canvas canvas) {
        switch (attribute) {
            // Codes 2 to 4 draw the same child button with "1", and code 5 passes "2".
            case 2:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 3:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 4:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 5:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(2));
                break;
            case 6:
                StyleKit.drawAttributesMaxiButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers));
                break;
            case 7:
                StyleKit.drawAttributesPetsButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers));
                break;
            case 8:
                StyleKit.drawAttributesLuggageButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers));
                break;
            case 9:
                StyleKit.drawAttributesPremiumButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers));
                break;
            // Codes 10 to 12 differ only in their last string, "1" to "3".
            case 10:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 11:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(2));
                break;
            case 12:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers), Integer.toString(3));
                break;
            // Unmatched codes, including 0 and 13, draw the standard button.
            default:
                StyleKit.drawAttributesStandardButton(canvas, getContext(), frame, AspectFill, buttonColor, colorOnButton, Integer.toString(numPassengers));
                break;
        }
    }

    /**
     * Uses the same code-to-routine mapping as doDraw, but passes 0 where doDraw passes
     * buttonColor.
     */
    private void doDrawDark(Canvas canvas) {
        switch (attribute) {
            case 2:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 3:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 4:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 5:
                StyleKit.drawAttributesChildButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(2));
                break;
            case 6:
                StyleKit.drawAttributesMaxiButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers));
                break;
            case 7:
                StyleKit.drawAttributesPetsButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers));
                break;
            case 8:
                StyleKit.drawAttributesLuggageButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers));
                break;
            case 9:
                StyleKit.drawAttributesPremiumButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers));
                break;
            case 10:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(1));
                break;
            case 11:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(2));
                break;
            case 12:
                StyleKit.drawAttributesAccessButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers), Integer.toString(3));
                break;
            default:
                StyleKit.drawAttributesStandardButton(canvas, getContext(), frame, AspectFill, 0, colorOnButton, Integer.toString(numPassengers));
                break;
        }
    }


}
