package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.MapViewModel.SlidingPanelViewState;

/**
 * Contract between the sliding panel over the map and its presenter, which picks the slide from
 * the model and runs the fleet lookup.
 */
public interface SlidePanelOverlayContract {
    interface View extends BaseView<MapViewModel> {
        void expandSlide();
        void collapseSlide();
        void showRequestInProgressDialog();
        void dismissProgressDialog();
        void showNoFleetsFoundDialog();
        void showRequestErrorDialog();
        /**
         * reasonResId is the string resource of the ineligibility reason.
         */
        void indicateIneligible(int reasonResId);
        void indicateInvalidPickup();
        void indicateError();
        void setDisplayedSlide(SlidingPanelViewState newState);
        boolean isVisible();
    }

    abstract class Presenter extends BasePresenter<MapViewModel> {
        public Presenter(MapViewModel model) {
            super(model);
        }

        /**
         * Null when no slide is to be shown.
         */
        public abstract SlidingPanelViewState getSlidingPanelViewState();

        /**
         * True when the back press was consumed.
         */
        public abstract boolean navigateBackAction();
    }
}
