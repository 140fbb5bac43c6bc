/*
 * Draws vehicle pictures and vehicle-attribute button faces onto a Canvas. Each public method
 * saves the canvas, maps the design square onto its frame through begin, draws shapes in design
 * units and then restores. The attribute buttons with a corner badge draw it in a second
 * begin/restore pass over the same frame. Every shape is painted with one static Paint that fill
 * resets and recolours, so a Paint from fill holds its settings only until the next fill call.
 */
package com.ralratia.lib.ui.stylekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the vehicle-type images from simple shapes. Each drawing is made in a 100 x 100 design
 * square fitted into the target frame by a ResizingBehavior. The colours are set from resources by
 * the application.
 */
public class StyleKit {

    /**
     * None of these is read by the draw methods here, which take their colours as arguments.
     */
    public static int buttonColor = Color.DKGRAY;
    public static int mainFillColor = Color.BLACK;
    public static int mainStrokeColor = Color.BLUE;
    public static int supplementaryFillColor = Color.LTGRAY;
    public static int colorOnButton = Color.WHITE;

    /**
     * All drawing coordinates below are in this square's units.
     */
    private static final RectF DESIGN = new RectF(0, 0, 100, 100);
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public enum ResizingBehavior {
        AspectFit, AspectFill, Stretch, Center;

        /**
         * The rect that a drawing of size rect takes in target.
         */
        public RectF apply(RectF rect, RectF target) {
            // Example: a 100 x 100 rect into a 200 x 100 target gives scaleX 2 and scaleY 1.
            float scaleX = target.width() / rect.width();
            float scaleY = target.height() / rect.height();
            switch (this) {
                case AspectFit:
                    // AspectFit takes the smaller scale, 1 in the example, giving a 100 x 100 rect
                    // centred in the target.
                    scaleX = scaleY = Math.min(scaleX, scaleY);
                    break;
                case AspectFill:
                    // AspectFill takes the larger scale, 2 in the example, giving 200 x 200, which
                    // is centred and runs past the target's top and bottom.
                    scaleX = scaleY = Math.max(scaleX, scaleY);
                    break;
                case Center:
                    // Center keeps the design size whatever the target is.
                    scaleX = scaleY = 1;
                    break;
                // Stretch keeps both scales, so the result fills the target exactly.
                default:
                    break;
            }
            float w = rect.width() * scaleX;
            float h = rect.height() * scaleY;
            // The result is always centred on the target, so a design larger than the target
            // overhangs it evenly on both sides.
            return new RectF(target.centerX() - w / 2, target.centerY() - h / 2,
                    target.centerX() + w / 2, target.centerY() + h / 2);
        }
    }

    /**
     * Maps the design square onto frame; every begin is closed by canvas.restore().
     */
    private static void begin(Canvas canvas, RectF frame, ResizingBehavior resizing) {
        RectF r = resizing.apply(DESIGN, frame);
        canvas.save();
        // Translate then scale, so design point (x, y) lands at (r.left + x * r.width() / 100,
        // r.top + y * r.height() / 100). With AspectFit on a 200 x 100 frame at the origin, r.left
        // is 50 and design (100, 100) lands at (150, 100).
        canvas.translate(r.left, r.top);
        canvas.scale(r.width() / 100f, r.height() / 100f);
    }

    private static Paint fill(int color) {
        // Reset clears any text size, alignment or bold left by an earlier caller before the new
        // colour is set.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Returns the shared Paint, so two fill results held at once are the same object, carrying
        // the last colour set.
        return paint;
    }

    /**
     * A car seen from the side: body, cabin with windows and two wheels. A long car is a van.
     */
    private static void car(Canvas canvas, int fillColor, int windowColor, boolean longBody) {
        // The long body starts 8 units further back, at x 6 instead of 14, and its cabin and
        // window reach 8 units further forward.
        float back = longBody ? 6 : 14;
        canvas.drawRoundRect(new RectF(back, 46, 94, 72), 6, 6, fill(fillColor));
        Path cabin = new Path();
        // The cabin's base at y 48 sits 2 units inside the body's top edge at y 46, so the two
        // shapes join without a gap.
        cabin.moveTo(back + 10, 48);
        cabin.lineTo(back + 18, 28);
        cabin.lineTo(longBody ? 74 : 66, 28);
        cabin.lineTo(80, 48);
        cabin.close();
        canvas.drawPath(cabin, fill(fillColor));
        canvas.drawRect(back + 20, 32, longBody ? 70 : 62, 46, fill(windowColor));
        // Wheels are centred at y 74 with radius 9, so they reach below the body's bottom at 72.
        // The inner circles of radius 4 in windowColor form the hubs.
        canvas.drawCircle(back + 14, 74, 9, fill(fillColor));
        canvas.drawCircle(80, 74, 9, fill(fillColor));
        canvas.drawCircle(back + 14, 74, 4, fill(windowColor));
        canvas.drawCircle(80, 74, 4, fill(windowColor));
    }

    /**
     * A round badge in the top corner with text, e.g. a seat count.
     */
    private static void badge(Canvas canvas, float cx, int color, int textColor, String text) {
        canvas.drawCircle(cx, 16, 13, fill(color));
        // With null text only the circle is drawn.
        if (text != null) {
            Paint p = fill(textColor);
            p.setTextSize(18);
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            // The baseline at y 22 is 6 units below the circle's centre, which puts text of size
            // 18 near the middle of the circle.
            canvas.drawText(text, cx, 22, p);
        }
    }

    public static void drawStandard(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        canvas.restore();
    }

    public static void drawAnyVehicle(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        // x 84 puts the badge in the top right corner of the design square.
        badge(canvas, 84, supplementaryColor, fillColor, "*");
        canvas.restore();
    }

    public static void drawMiniVan(Canvas canvas, RectF frame, ResizingBehavior resizing, int highlightColor, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, true);
        // A thin stripe in highlightColor across the van's body.
        canvas.drawRect(40, 52, 60, 55, fill(highlightColor));
        canvas.restore();
    }

    public static void drawBabyCapsual(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor, String count) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        // A rounded block at the top left, opposite the count badge.
        canvas.drawRoundRect(new RectF(8, 6, 34, 26), 10, 10, fill(fillColor));
        badge(canvas, 84, supplementaryColor, fillColor, count);
        canvas.restore();
    }

    public static void drawWheelchair(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor, String count) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, true);
        // A ring at the top left, made of two concentric circles.
        canvas.drawCircle(20, 16, 11, fill(fillColor));
        canvas.drawCircle(20, 16, 6, fill(supplementaryColor));
        badge(canvas, 84, supplementaryColor, fillColor, count);
        canvas.restore();
    }

    public static void drawAllowsPets(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor, int strokeColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        // A paw: a pad at (84, 18) and three toe circles at x 76, 84 and 92 along y 7.
        canvas.drawCircle(84, 18, 7, fill(strokeColor));
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(76 + i * 8, 7, 3, fill(strokeColor));
        }
        canvas.restore();
    }

    public static void drawLuggage(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        // A case at the top right, with its handle drawn just above it.
        canvas.drawRoundRect(new RectF(72, 8, 96, 26), 3, 3, fill(fillColor));
        canvas.drawRect(80, 3, 88, 8, fill(fillColor));
        canvas.restore();
    }

    public static void drawPremium(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        Path star = new Path();
        for (int i = 0; i < 10; i++) {
            // Ten points alternate between radius 13 for the tips and 5 for the inner corners, 36
            // degrees apart, starting at -90 degrees. The first tip therefore points straight up,
            // from (84, 16) to (84, 3).
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float radius = i % 2 == 0 ? 13 : 5;
            float x = 84 + (float) (radius * Math.cos(angle));
            float y = 16 + (float) (radius * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        canvas.drawPath(star, fill(fillColor));
        canvas.restore();
    }

    public static void drawFood(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor, int supplementaryColor) {
        begin(canvas, frame, resizing);
        car(canvas, fillColor, supplementaryColor, false);
        // Sweeping 0 to 180 degrees with useCenter true fills the lower half of the circle inside
        // (70, 0)-(98, 28).
        canvas.drawArc(new RectF(70, 0, 98, 28), 0, 180, true, fill(fillColor));
        canvas.restore();
    }

    /**
     * The car seen from above, pointing up, for map markers.
     */
    public static void drawVehicleTop(Canvas canvas, RectF frame, ResizingBehavior resizing, int fillColor) {
        begin(canvas, frame, resizing);
        canvas.drawRoundRect(new RectF(30, 8, 70, 92), 14, 14, fill(fillColor));
        // The window glass is white at alpha 110 of 255, so the body colour shows through it.
        Paint glass = fill(Color.argb(110, 255, 255, 255));
        canvas.drawRoundRect(new RectF(35, 26, 65, 40), 4, 4, glass);
        canvas.drawRoundRect(new RectF(35, 70, 65, 80), 4, 4, glass);
        canvas.restore();
    }

    /**
     * A button face: a rounded plate in buttonColor (none when transparent), the vehicle in
     * colorOnButton and the passenger count in the bottom corner.
     */
    private static void button(Canvas canvas, RectF frame, ResizingBehavior resizing, int plateColor,
                               int color, String passengers, boolean longBody) {
        begin(canvas, frame, resizing);
        // A fully transparent plateColor skips the plate, leaving only the vehicle and the text.
        if (Color.alpha(plateColor) != 0) {
            canvas.drawRoundRect(new RectF(0, 0, 100, 100), 18, 18, fill(plateColor));
        }
        canvas.save();
        // Within a nested save, car point (x, y) lands at (10 + 0.8x, 4 + 0.8y). The wheel bottom
        // at y 83 lands at 70.4, well above the count text's baseline at 96.
        canvas.translate(10, 4);
        canvas.scale(0.8f, 0.8f);
        // Transparent windows and hubs draw nothing, so the car appears as one solid colour.
        car(canvas, color, Color.TRANSPARENT, longBody);
        // Undoes only the car's offset and scale; the outer restore below undoes begin.
        canvas.restore();
        Paint p = fill(color);
        p.setTextSize(24);
        p.setTextAlign(Paint.Align.RIGHT);
        p.setFakeBoldText(true);
        // Right-aligned at x 94 with its baseline at 96, so the passenger count sits in the bottom
        // right corner.
        canvas.drawText(passengers, 94, 96, p);
        canvas.restore();
    }

    private static void buttonBadge(Canvas canvas, RectF frame, ResizingBehavior resizing, int color, String text) {
        begin(canvas, frame, resizing);
        // Only the badge circle, in color; the text follows with its own contrast colour.
        badge(canvas, 84, color, Color.TRANSPARENT, null);
        // The text is black on a white badge and white on any other colour.
        Paint p = fill(color == Color.WHITE ? Color.BLACK : Color.WHITE);
        p.setTextSize(18);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, 84, 22, p);
        canvas.restore();
    }

    public static void drawAttributesStandardButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers) {
        button(canvas, frame, resizing, plateColor, color, passengers, false);
    }

    public static void drawAttributesMaxiButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers) {
        button(canvas, frame, resizing, plateColor, color, passengers, true);
    }

    public static void drawAttributesChildButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers, String seats) {
        button(canvas, frame, resizing, plateColor, color, passengers, false);
        // The badge is a second pass over the same frame and resizing, so it lands in the top
        // right of the same square as the button.
        buttonBadge(canvas, frame, resizing, color, seats);
    }

    public static void drawAttributesAccessButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers, String seats) {
        button(canvas, frame, resizing, plateColor, color, passengers, true);
        buttonBadge(canvas, frame, resizing, color, seats);
    }

    public static void drawAttributesPetsButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers) {
        button(canvas, frame, resizing, plateColor, color, passengers, false);
        buttonBadge(canvas, frame, resizing, color, "P");
    }

    public static void drawAttributesLuggageButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers) {
        button(canvas, frame, resizing, plateColor, color, passengers, false);
        buttonBadge(canvas, frame, resizing, color, "L");
    }

    public static void drawAttributesPremiumButton(Canvas canvas, Context context, RectF frame, ResizingBehavior resizing, int plateColor, int color, String passengers) {
        button(canvas, frame, resizing, plateColor, color, passengers, false);
        buttonBadge(canvas, frame, resizing, color, "\u2605");
    }
}
