/*
 * Asks the user to rate the app. Tapping the rate button, tapping the rating bar or changing the
 * rating closes the dialog and calls the listener's rate. The later button closes it and calls the
 * listener's dismiss. The listener is kept only in a field set by newInstance, so a dialog the
 * framework recreates has none and dismisses itself in onResume.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;

public class AppRateDialog extends DialogFragment {

    public interface Listener {
        void rate();
        void dismiss();
    }

    private Listener listener;

    /**
     * The framework recreates fragments through this empty constructor, which leaves listener
     * null.
     */
    public AppRateDialog() {}

    public static AppRateDialog newInstance(Listener listener) {
        AppRateDialog dialog = new AppRateDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_rate, container, false);

        Button rateButton = view.findViewById(R.id.button_rate);
        Button laterButton = view.findViewById(R.id.button_later);
        final RatingBar ratingBar = view.findViewById(R.id.app_rating);

        rateButton.setOnClickListener( (btnView) -> ratingClicked());
        ratingBar.setOnClickListener( (ratingView) -> ratingClicked());
        // fromUser is ignored, so any rating change counts as a rating.
        ratingBar.setOnRatingBarChangeListener( (rating, r, fromUser) -> ratingClicked());
        laterButton.setOnClickListener((laterView) -> dismiss());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is recorded, and the window widened to full width, only when a listener
        // is present.
        if (listener != null) {
            RalraTiaApp.getTracker().setScreenName("App Rating Prompt Dialog");
            RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
        } else {
            dismiss();
        }
    }

    /**
     * Every path that ends here reports to listener.dismiss, including the later button and the
     * missing-listener case in onResume.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) listener.dismiss();
    }

    /**
     * Calls super.dismiss so the overridden dismiss is skipped, which means a rating reports only
     * rate and not dismiss as well.
     */
    private void ratingClicked() {
        super.dismiss();
        if (listener != null) {
            listener.rate();
        }
    }

}
