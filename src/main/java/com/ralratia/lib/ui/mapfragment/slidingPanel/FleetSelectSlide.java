/*
 * Hosts the fleet selection slide: a discrete scroller of fleet candidates and a button that
 * confirms the current one. The host context must implement ContextInterface, which supplies the
 * payment manager used when injectModel builds the presenter. injectModel therefore has to run
 * after inflation has finished and before onResume. Each time the current item changes, the
 * presenter's selected fleet is set to that candidate, or to null when it is not bookable, and the
 * button is enabled to match.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.model.BookingEligibility;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;

import java.util.List;

public class FleetSelectSlide extends ConstraintLayout implements FleetSelectSlideContract.View {
    private FleetSelectSlideContract.Presenter presenter;
    private FleetCandidateSliderAdapter fleetCandidateSliderAdapter;
    private DiscreteScrollView fleetScrollView;
    private Button selectFleetButton;
    private ContextInterface parent;

    public FleetSelectSlide(Context context) {
        super(context);
        init();
    }

    public FleetSelectSlide(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the slide layout into this view. The child views are looked up later, in
     * onFinishInflate.
     */
    public void init() {
        inflate(getContext(), R.layout.fleet_selection_slide, this);
    }

    @Override
    public void injectModel(MapViewModel mapModel) {
        presenter = new FleetSelectSlidePresenter(this, parent.getPaymentManager(), mapModel);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fleetScrollView = findViewById(R.id.fleet_select_pager);
        selectFleetButton = findViewById(R.id.button_select_fleet);
        selectFleetButton.setOnClickListener(view -> presenter.setBookingForConfirmation());

        // The size check skips positions beyond the presenter's candidate list. An ineligible
        // fleet clears the selection, so setBookingForConfirmation has no fleet to propose.
        fleetScrollView.addOnItemChangedListener((viewHolder, position) -> {
            if (presenter.getFleetCandidates() != null && presenter.getFleetCandidates().size() > position) {
                boolean isValidFleet = BookingEligibility.getBookingEligibility(presenter.getFleetCandidates().get(position).getBookingEligibilityCode()) == BookingEligibility.ValidBooking;
                selectFleetButton.setEnabled(isValidFleet);
                if (isValidFleet) {
                    presenter.setFleetCandidate(presenter.getFleetCandidates().get(position));
                } else {
                    presenter.setFleetCandidate(null);
                }
            }
        });
        // The cast fails with a ClassCastException if the hosting context does not implement
        // ContextInterface.
        parent = (ContextInterface) getContext();
    }

    public void populateScrollView(List<PFleetCandidate> data, List<PCreditCardDetails> cards) {
        // Nothing is bound until the scroller exists and the model has candidates. The check reads
        // the presenter's list, not the data argument.
        if (fleetScrollView == null || presenter.getFleetCandidates() == null) {
            invalidate();
            return;
        }
        // The adapter is created once, and later calls only swap its data, so the scroller keeps
        // one adapter.
        if (fleetCandidateSliderAdapter == null) {
            fleetCandidateSliderAdapter = new FleetCandidateSliderAdapter(cards, data, getContext());
            fleetScrollView.setAdapter(fleetCandidateSliderAdapter);
        } else {
            fleetCandidateSliderAdapter.updateData(cards, data);
        }

        // Each fill resets the scroller to the first candidate. It then sets a transformer built
        // with a scale range of 0.80 to 1.05 and an alpha range of 0.50 to 1.0, pivoted at bottom
        // centre.
        fleetScrollView.scrollToPosition(0);
        ScaleFadeTransformer transf = new ScaleFadeTransformer.Builder()
                .setMaxScale(1.05f)
                .setMinScale(0.80f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.BOTTOM)
                .setMaxAlpha(1.0f)
                .setMinAlpha(0.50f)
                .build();
        fleetScrollView.setItemTransformer(transf);
        fleetScrollView.invalidate();
        invalidate();
    }

    @Override
    public void displayFleetAtPosition(int position) {
        if(fleetScrollView != null) {
            fleetScrollView.scrollToPosition(position);
        }
    }

    @Override
    public void onPause() {
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        // Fails fast when injectModel was never called.
        if(presenter == null) {
            throw new IllegalStateException("Presenter not initialized");
        }
        presenter.onViewAttached();
    }

    @Override
    public void onDestroy() {
        presenter.onViewDestroyed();
    }
}
