/*
 * The builder writes straight into the fields of one transformer, and build returns that same
 * object; building twice gives the same instance, and setters called after build still change it.
 * Unset values keep the defaults below: scale 0.8 to 1 and alpha 0.5 to 1 about the item's centre.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import com.yarolegovich.discretescrollview.transform.Pivot;

/**
 * Scales and fades the items of a discrete scroll view by their distance from the centre: the
 * centre item (position 0) gets the maximum scale and alpha, items one place away or further the
 * minimum.
 */
public class ScaleFadeTransformer implements DiscreteScrollItemTransformer {

    private Pivot pivotX = Pivot.X.CENTER.create();
    private Pivot pivotY = Pivot.Y.CENTER.create();
    private float minScale = 0.8f;
    private float maxScale = 1f;
    private float minAlpha = 0.5f;
    private float maxAlpha = 1f;

    @Override
    public void transformItem(View item, float position) {
        // The pivots are applied on every call, so the scale is always taken about the chosen
        // point.
        pivotX.setOn(item);
        pivotY.setOn(item);
        // Distance is clamped to 1; for example position -0.25 gives closeness 0.75, scale 0.8 +
        // 0.2 × 0.75 = 0.95 and alpha 0.5 + 0.5 × 0.75 = 0.875.
        float closeness = 1f - Math.min(Math.abs(position), 1f);
        float scale = minScale + (maxScale - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
        item.setAlpha(minAlpha + (maxAlpha - minAlpha) * closeness);
    }

    public static class Builder {
        /**
         * The builder holds the one transformer it configures.
         */
        private final ScaleFadeTransformer transformer = new ScaleFadeTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinAlpha(float alpha) {
            transformer.minAlpha = alpha;
            return this;
        }

        public Builder setMaxAlpha(float alpha) {
            transformer.maxAlpha = alpha;
            return this;
        }

        public Builder setPivotX(Pivot.X pivot) {
            transformer.pivotX = pivot.create();
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot.create();
            return this;
        }

        public ScaleFadeTransformer build() {
            return transformer;
        }
    }
}
