/*
 * Draws a vector icon into the view for an integer attribute code, picking one StyleKit drawing
 * routine per code. setAttributeValue only stores the code, and onDraw reads it on every draw
 * pass, fitting the drawing into the inherited frame with aspect-fit scaling. A code of zero,
 * which is also the field's default, draws the any-vehicle icon. Codes that match no case draw the
 * standard icon.
 */
package com.ralratia.lib.ui.stylekit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import static com.ralratia.lib.ui.stylekit.StyleKit.ResizingBehavior.AspectFit;
import static com.ralratia.lib.ui.stylekit.StyleKit.colorOnButton;
import static com.ralratia.lib.ui.stylekit.StyleKit.mainFillColor;
import static com.ralratia.lib.ui.stylekit.StyleKit.mainStrokeColor;
import static com.ralratia.lib.ui.stylekit.StyleKit.supplementaryFillColor;

public class VehicleTypeImage extends StyleKitImageView {

    /**
     * Selects the icon. It stays 0 until setAttributeValue is called, so an unset view draws the
     * any-vehicle icon.
     */
    private int attributeValue;

    @SuppressWarnings("unused")
    public VehicleTypeImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public VehicleTypeImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only assigns the field, so the new icon appears the next time onDraw runs.
     */
    public void setAttributeValue(int attributeValue) {
        this.attributeValue = attributeValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zero is handled outside the switch so that an unset view shows the any-vehicle icon
        // instead of falling into the default branch's standard icon.
        if (attributeValue != 0) {
            switch (attributeValue) {
                // Codes 2, 3 and 4 make the same baby-capsule call with the count string "1". Code
                // 5 differs only in passing "2".
                case 2:
                    StyleKit.drawBabyCapsual(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(1));
                    break;
                case 3:
                    StyleKit.drawBabyCapsual(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(1));
                    break;
                case 4:
                    StyleKit.drawBabyCapsual(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(1));
                    break;
                case 5:
                    StyleKit.drawBabyCapsual(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(2));
                    break;
                case 6:
                    // Unlike the other branches, this call passes colorOnButton ahead of the two
                    // fill colours.
                    StyleKit.drawMiniVan(canvas, frame, AspectFit, colorOnButton, mainFillColor, supplementaryFillColor);
                    break;
                case 7:
                    StyleKit.drawAllowsPets(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor, mainStrokeColor);
                    break;
                case 8:
                    StyleKit.drawLuggage(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor);
                    break;
                case 9:
                    StyleKit.drawPremium(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor);
                    break;
                // Codes 10, 11 and 12 share the wheelchair drawing and differ only in the count
                // string, "1", "2" and "3".
                case 10:
                    StyleKit.drawWheelchair(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(1));
                    break;
                case 11:
                    StyleKit.drawWheelchair(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(2));
                    break;
                case 12:
                    StyleKit.drawWheelchair(canvas, this.getContext(), frame, AspectFit, mainFillColor, supplementaryFillColor, Integer.toString(3));
                    break;
                case 13:
                    StyleKit.drawFood(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor);
                    break;
                // Every other nonzero code, including 1 and negative values, lands here and draws
                // the standard icon.
                default:
                    StyleKit.drawStandard(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor);
                    break;
            }
        } else {
            StyleKit.drawAnyVehicle(canvas, frame, AspectFit, mainFillColor, supplementaryFillColor);
        }

    }

}
