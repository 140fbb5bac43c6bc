/*
 * Hosts three slides (fleet selection, booking confirmation and booking info) in a flipper inside
 * a sliding-up panel, and acts as the view for a presenter that decides which slide to show. The
 * host calls setParent, then injectModel to build the presenter and pass the model to each slide,
 * then onResume to attach it. The panel state listener reacts to each settled state: it keeps only
 * the states allowed for the current slide, restyles the host toolbar and reports size changes
 * through the parent's childResize. Dialogs are shown only while the parent reports itself alive.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.FragmentInterface;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.MapViewModel.SlidingPanelViewState;
import com.ralratia.lib.ui.util.ToastUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SlideOverlayPanel extends SlidingUpPanelLayout implements SlidePanelOverlayContract.View {
    /**
     * Host fragment used for the toolbar, resize reports, the dialog guard and the presenter's app
     * state and fleet manager. It is used without null checks, so it must be set before
     * injectModel or any panel state change.
     */
    private FragmentInterface parent;

    /**
     * Stays null until injectModel runs. getPanelHeight, the listeners, onPause and onBackPressed
     * use it without checking.
     */
    private SlidePanelOverlayContract.Presenter presenter;

    // Panels
    private BookingConfirmSlide bookingConfirmSlide;
    private BookingInfoSlide bookingInfoSlide;
    private FleetSelectSlide fleetSelectSlide;
    /**
     * Its child indexes match SlidingPanelViewState.getValue(), which setDisplayedSlide and the
     * expanded-state handler pass directly to setDisplayedChild.
     */
    private ViewFlipper slideViewFlipper;

    // Progress dialog
    private IndeterminateBlockingDialog requestInProgressDialog;

    // Color to be set back as default for fading over map.
    private int fadeColor;

    public SlideOverlayPanel(Context context) {
        super(context);
    }

    public SlideOverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideOverlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Keep the panel hidden
        setPanelState(PanelState.HIDDEN);

        // Leaves no click handler on the faded area over the main content.
        setFadeOnClickListener(null);

        // Registered once here. Every toolbar change and resize report made after the first layout
        // depends on this listener.
        addPanelSlideListener(panelSlideListener);

        // The sliding-up layout takes its second child as the panel, so the slides are looked up
        // inside that child.
        LinearLayout slidingViewLayout =
                (LinearLayout) getChildAt(1); // getChildAt(1) is the view inside the sliding panel

        // Find panels
        slideViewFlipper = slidingViewLayout.findViewById(R.id.slide_view_switcher);
        fleetSelectSlide = slidingViewLayout.findViewById(R.id.fleet_select_layout);
        bookingConfirmSlide = slidingViewLayout.findViewById(R.id.booking_confirm_layout);
        bookingInfoSlide = slidingViewLayout.findViewById(R.id.booking_info_layout);

        // setup the track expander for the booking info layout
        bookingInfoSlide.setExpandListener(expandListener);

        // Store the original panel fading color from the xml layout.
        fadeColor = getCoveredFadeColor();

        // Init progress dialog
        requestInProgressDialog = new IndeterminateBlockingDialog(getContext(),
                R.string.wait_selecting_fleets_for_booking_dialog_message);
    }

    /**
     * Must run before injectModel, which reads the app state and fleet manager from the parent.
     */
    public void setParent(FragmentInterface parent) {
        this.parent = parent;
    }

    /**
     * Set the toolbar appearance based on state
     */
    private void setToolbarFromState(SlidingPanelViewState state) {
        // A null state leaves the touch setting, fade colour and toolbar unchanged.
        if (state != null) {
            switch (state) {
                case BOOKING_INFO:
                    // Dragging is off in every state, so the panel moves only through
                    // setPanelState calls. Booking info uses a transparent fade so the map stays
                    // uncovered.
                    setTouchEnabled(false);
                    setCoveredFadeColor(android.graphics.Color.TRANSPARENT);
                    setBookingInfoToolbar();
                    break;
                case FLEET_SELECT:
                    setTouchEnabled(false);
                    // Restores the fade colour read from the layout in onFinishInflate, because
                    // booking info may have cleared it.
                    setCoveredFadeColor(fadeColor);
                    setSelectFleetViewToolbar();
                    break;
                case CONFIRM_BOOKING:
                    setTouchEnabled(false);
                    setCoveredFadeColor(fadeColor);
                    setConfirmViewToolbar();
                    break;
            }
        }
    }

    @Override
    public void expandSlide() {
        setPanelState(PanelState.EXPANDED);
    }

    @Override
    public void collapseSlide() {
        // Hides the panel instead of collapsing it. The HIDDEN state change then resets the
        // toolbar to its plain map form.
        setPanelState(PanelState.HIDDEN);
    }

    @Override
    public void showRequestInProgressDialog() {
        requestInProgressDialog.show();
    }

    @Override
    public void showNoFleetsFoundDialog() {
        // Does nothing when the host is no longer alive, so the dialog is only built while the
        // host can show it.
        if (parent.isAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.problem_no_fleets_at_pickup_location_dialog_title));
            builder.setMessage(getContext().getString(R.string.problem_no_fleets_at_pickup_location_dialog_message));

            builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    @Override
    public void showRequestErrorDialog() {
        if (parent.isAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getContext().getString(R.string.dialog_title_error));
            builder.setMessage(getContext().getString(R.string.dialog_message_code_server));

            builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    @Override
    public void indicateIneligible(int reasonResId) {
        if (parent.isAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getContext().getString(R.string.dialog_title_ineligible));
            // The reason string is inserted into the formatted ineligibility message.
            builder.setMessage(getContext().getString(R.string.dialog_message_ineligible,
                    getContext().getString(reasonResId)));

            builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    @Override
    public void indicateInvalidPickup() {
        if (parent.isAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getContext().getString(R.string.dialog_title_ineligible));
            builder.setMessage(getContext().getString(R.string.dialog_message_invalid_pickup));

            builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    /**
     * Dismiss progress dialog if it is visible
     */
    @Override
    public void dismissProgressDialog() {
        // Does nothing when the dialog is not showing, so onDestroy can call it without tracking
        // whether a request ran.
        if (requestInProgressDialog != null && requestInProgressDialog.isShowing()) {
            requestInProgressDialog.dismiss();
        }
    }

    @Override
    public void indicateError() {
        // Shows a fixed English text, not a string resource.
        ToastUtil.makeAndShowToast(getContext(), "Error fetching fleet information", Toast.LENGTH_LONG);
    }

    @Override
    public void setDisplayedSlide(SlidingPanelViewState newState) {
        // The previous child is read before switching so a resize is reported only when the slide
        // really changes. For example, with child 2 showing and a new state value of 2,
        // childResize is not called.
        int currentViewState = slideViewFlipper.getDisplayedChild();
        slideViewFlipper.setDisplayedChild(newState.getValue());
        // While the panel is not expanded the toolbar is left as it is. The EXPANDED state handler
        // applies it later.
        if (getPanelState() == PanelState.EXPANDED) {
            setToolbarFromState(newState);
        }
        if (currentViewState != newState.getValue()) {
            parent.childResize();
        }
    }

    @Override
    public boolean isVisible() {
        PanelState state = getPanelState();
        // HIDDEN, ANCHORED and DRAGGING all count as not visible.
        return state == PanelState.EXPANDED || state == PanelState.COLLAPSED;
    }

    private boolean isCollapsed() {
        return getPanelState() == PanelState.COLLAPSED;
    }

    @Override
    public int getPanelHeight() {
        // Returns 0 when the panel is not visible or there is no state. Collapsed booking info
        // reports the library's collapsed height. Every other case reports the measured height of
        // the current slide view.
        if (isVisible()) {
            SlidingPanelViewState modelState = presenter.getSlidingPanelViewState();
            if (modelState != null) {
                switch(modelState) {
                    case BOOKING_INFO:
                        if (isCollapsed()) {
                            return super.getPanelHeight();
                        } else {
                            return bookingInfoSlide.getHeight();
                        }
                    case FLEET_SELECT:
                        return fleetSelectSlide.getHeight();
                    case CONFIRM_BOOKING:
                        return bookingConfirmSlide.getHeight();
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    ////////////////////
    // Toolbar help
    ////////////////////

    private void setConfirmViewToolbar() {
        // Shared by every slide except booking info: an opaque toolbar with a title and a back
        // arrow.
        parent.setToolbarOpaque();
        parent.setDisplayShowTitleEnabled(true);
        parent.showArrowNavigation(true);
        parent.setTitle(getContext().getString(R.string.title_summary));
    }

    private void setSelectFleetViewToolbar() {
        parent.setToolbarOpaque();
        parent.setDisplayShowTitleEnabled(true);
        parent.showArrowNavigation(true);
        parent.setTitle(getContext().getString(R.string.title_select_fleet));
    }

    /**
     * Matches the toolbar reset done when the panel is hidden, so the booking info slide looks
     * like the bare map.
     */
    private void setBookingInfoToolbar() {
        parent.setToolbarTranslucent();
        parent.setDisplayShowTitleEnabled(false);
        parent.showArrowNavigation(false);
        parent.resetTitle();
    }

    ////////////////////
    //  Listeners
    ////////////////////
    private PanelSlideListener panelSlideListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {
        }

        @Override
        public void onPanelStateChanged(View view, PanelState panelState, PanelState panelState2) {
            // Lets the main content extend under the panel and returns the toolbar to its
            // translucent, untitled map form.
            if (panelState2 == PanelState.HIDDEN) {
                setOverlayed(true);
                parent.showToolbar(true);
                parent.setToolbarTranslucent();
                parent.setDisplayShowTitleEnabled(false);
                parent.resetTitle();
                parent.showArrowNavigation(false);
            } else if (panelState2 == PanelState.COLLAPSED) {
                // Only booking info, or no state at all, may stay collapsed. Other slides are
                // hidden, which calls this listener again with HIDDEN.
                SlidingPanelViewState modelState = presenter.getSlidingPanelViewState();
                if (modelState == null
                        || modelState == SlidingPanelViewState.BOOKING_INFO) {
                    // Only show collapsed info if a booking is active
                    bookingInfoSlide.showArrowCollapsed();
                } else {
                    // Collapsing a booking otherwise just hides the view
                    setPanelState(PanelState.HIDDEN);
                }
            } else if (panelState2 == PanelState.ANCHORED) {
                // set anchored to expanded
                setPanelState(PanelState.EXPANDED);
            } else if (panelState2 == PanelState.EXPANDED) {
                // Sets the toolbar and slide again on expansion, since setDisplayedSlide skips the
                // toolbar when the panel is not expanded.
                bookingInfoSlide.showArrowExpanded();
                SlidingPanelViewState modelState = presenter.getSlidingPanelViewState();
                setToolbarFromState(presenter.getSlidingPanelViewState());
                if (modelState != null) {
                    slideViewFlipper.setDisplayedChild(modelState.getValue());
                }
            }

            // Drag steps are skipped. Every settled state reports a resize, so a collapse that is
            // turned into HIDDEN reports twice.
            if (panelState2 != PanelState.DRAGGING) {
                parent.childResize();
            }
        }
    };

    /**
     * Callback given to the booking info slide so it can ask for the panel to be expanded or
     * collapsed.
     */
    public interface ExpandListener {
        void toggle();
    }

    /**
     * Toggles only for booking info. For example, an expanded panel becomes COLLAPSED, and the
     * listener then shows the collapsed arrow.
     */
    private ExpandListener expandListener = () -> {
        SlidingPanelViewState modelState = presenter.getSlidingPanelViewState();
        if (modelState != null
                && modelState == SlidingPanelViewState.BOOKING_INFO) {
            // Toggle the current state
            setPanelState(
                    getPanelState() == PanelState.EXPANDED ? PanelState.COLLAPSED : PanelState.EXPANDED);
        }
    };

    /**
     * Returns true when the presenter handled back by clearing booking state. Returns false when
     * the panel is not visible or shows booking info, so the host handles it.
     */
    public boolean onBackPressed() {
        return presenter.navigateBackAction();
    }

    ////////////////////
    // State control
    ////////////////////

    @Override
    public void onPause() {
        // Detaches the presenter's model listeners before pausing the slides. Unlike onResume, it
        // does not check the presenter for null.
        presenter.onViewDetached();
        bookingInfoSlide.onPause();
        bookingConfirmSlide.onPause();
        fleetSelectSlide.onPause();
    }

    @Override
    public void onResume() {
        // onResume needs injectModel to have run first. Otherwise it throws instead of failing
        // later.
        if (presenter != null) {
            presenter.onViewAttached();
            bookingInfoSlide.onResume();
            bookingConfirmSlide.onResume();
            fleetSelectSlide.onResume();
        } else {
            throw new IllegalStateException("Presenter not initialized");
        }
    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed before the presenter is destroyed, so a pending fleet
        // request does not leave it open.
        dismissProgressDialog();
        presenter.onViewDestroyed();
    }

    @Override
    public void injectModel(MapViewModel model) {
        // Each call builds a new presenter from the parent's app state and fleet manager, so
        // setParent must come first. All three slides receive the same model.
        presenter = new SlideOverlayPanelPresenter(this, parent.getAppState(),
                parent.getFleetManager(), model);
        bookingInfoSlide.injectModel(model);
        bookingConfirmSlide.injectModel(model);
        fleetSelectSlide.injectModel(model);
    }
}
