package com.ralratia.lib.ui.mapfragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.searchview.AddressSearchView;

/**
 * The pickup and destination search bars over the map, with the future-booking indicator. The
 * host activity holds it; the map screen gives it the map model and its lifecycle. The bars are
 * stacked in a frame, so a bar raised to show its suggestions covers the other.
 */
public class SearchOverlay extends FrameLayout implements BaseView<MapViewModel> {

    private AddressSearchView pickupSearchView;
    private AddressSearchView destSearchView;

    public SearchOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.search_overlay, this);
        pickupSearchView = findViewById(R.id.pickup_search_view);
        destSearchView = findViewById(R.id.dest_search_view);
    }

    @Override
    public void injectModel(MapViewModel model) {
        pickupSearchView.injectModel(model.getPickupSearchModel());
        destSearchView.injectModel(model.getDestSearchModel());
    }

    /**
     * Fades the overlay in or out; hidden, it takes no space.
     */
    public void animateVisibility(boolean visible, boolean animate) {
        animate().cancel();
        if (visible) {
            setVisibility(VISIBLE);
        }
        if (animate) {
            animate().alpha(visible ? 1f : 0f).withEndAction(() -> setVisibility(visible ? VISIBLE : GONE));
        } else {
            setAlpha(visible ? 1f : 0f);
            setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public void onPause() {
        pickupSearchView.onPause();
        destSearchView.onPause();
    }

    @Override
    public void onResume() {
        pickupSearchView.onResume();
        destSearchView.onResume();
    }

    @Override
    public void onDestroy() {
        pickupSearchView.onDestroy();
        destSearchView.onDestroy();
    }
}
