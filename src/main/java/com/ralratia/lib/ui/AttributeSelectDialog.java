/*
 * Lets the user pick a vehicle attribute from a horizontal slider and a passenger count from a
 * seek bar, both previewed on one vehicle button. Starting values come from fragment arguments.
 * The attribute list and fleets are read from the host activity's app state. On save, the listener
 * receives the attribute under the slider, if any, and the passenger count, and the attribute is
 * logged to two analytics services before the dialog closes. The listener is kept only in a field,
 * so a recreated dialog finds it null and dismisses itself in onResume.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.google.android.gms.analytics.HitBuilders;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.ui.mapfragment.slidingPanel.ScaleFadeTransformer;
import com.ralratia.lib.ui.stylekit.VehicleTypeImageButton;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;

import java.util.List;

public class AttributeSelectDialog extends DialogFragment {

    /**
     * Argument keys used to pass the starting values from newInstance to onCreate.
     */
    private static final String KEY_ATTRIBUTE_VALUE = "attribute_value";
    private static final String KEY_NUM_PASSENGERS = "num_passengers";

    private Listener listener;

    private VehicleTypeImageButton vehicleButton;
    private SeekBar seekBar;
    private TextView attrName, attrTitle;

    private List<PAttribute> attributes;
    /**
     * attributeValue is the attribute id to preselect and numPassengers the starting count.
     * attributePosition is the slider index last reported by the pager.
     */
    private int attributeValue, numPassengers, attributePosition;
    private AppStateInterface appState;

    public interface Listener {
        void attributeValueUpdated(PAttribute attribute);
        void passengerNumberUpdated(int number);
    }

    public AttributeSelectDialog() {}

    /**
     * attribute is an attribute id, matched against the ids of the available attributes to choose
     * where the slider starts.
     */
    public static AttributeSelectDialog newInstance(int attribute, int numPassengers, Listener listener) {
        AttributeSelectDialog dialog = new AttributeSelectDialog();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putInt(KEY_ATTRIBUTE_VALUE, attribute);
        args.putInt(KEY_NUM_PASSENGERS, numPassengers);
        dialog.setArguments(args);
        return dialog;
    }

    private void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host activity is a RalraTiaActivity; with any other host this cast throws.
        appState = ((RalraTiaActivity)getActivity()).getAppState();
        // Without arguments, both starting values fall back to 0.
        attributeValue = (getArguments() != null) ?
                getArguments().getInt(KEY_ATTRIBUTE_VALUE, 0) : 0;
        numPassengers = (getArguments() != null) ?
                getArguments().getInt(KEY_NUM_PASSENGERS, 0) : 0;
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attr_select_dialog, container, false);

        final Button saveAttr = view.findViewById(R.id.button_save_attr);
        // The list is read here, so the null check in onResume depends on onCreateView having run
        // first.
        attributes = appState.getAvailableAttributes();
        saveAttr.setOnClickListener((v) -> {
            if (listener != null && attributes != null) {
                // attributePosition starts at 0, so with an empty list only the passenger count is
                // reported.
                if (attributePosition < attributes.size()) {
                    PAttribute attribute = attributes.get(attributePosition);
                    listener.attributeValueUpdated(attribute);

                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Save Vehicle Type")
                            .setLabel(attribute.getName())
                            .build());

                    Bundle bundle = new Bundle();
                    bundle.putInt("version", appState.getVersionCode());
                    bundle.putString("type", attribute.getName());
                    RalraTiaApp.firebaseAnalytics.logEvent("save_vehicle_type", bundle);
                }
                // The count is read from vehicleButton, which the seek bar keeps in sync.
                // numPassengers holds only the starting value.
                listener.passengerNumberUpdated(vehicleButton.getNumPassengers());
            }
            dismiss();
        });

        final Button cancelAttr = view.findViewById(R.id.button_cancel_attr);
        cancelAttr.setOnClickListener( (v) -> dismiss());

        vehicleButton = view.findViewById(R.id.attr_select_attr);
        vehicleButton.setDark(true);

        attrTitle = view.findViewById(R.id.attr_select_attr_title);
        attrName = view.findViewById(R.id.attr_select_attr_name);
        seekBar = view.findViewById(R.id.attr_select_seekbar);

        // With exactly one custom fleet, that fleet's passenger limit caps the bar. Otherwise, or
        // when that limit is zero or less, the passengers_max resource is used.
        int max = (appState.getCustomAppFleet().size() == 1) ?
                appState.getCustomAppFleet().get(0).getPassengerLimit() : -1;
        if (max<=0) {
            max = getResources().getInteger(R.integer.passengers_max);
        }
        // Progress starts at 0, so the maximum is one less than the count. A limit of 4 gives
        // progress 0..3, which maps to counts 1..4.
        seekBar.setMax(max-1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based; the passenger count starts at one
                vehicleButton.setNumPassengers(progress+1);
                vehicleButton.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Set after the listener is installed so the button receives the starting count. For
        // example, 3 passengers becomes progress 2.
        seekBar.setProgress(numPassengers-1);

        // A null or empty list hides the slider, both texts and the vehicle button, leaving only
        // the seek bar.
        if (attributes != null && !attributes.isEmpty()) setupAttributeSlide(view);
        else hideAttributeSelection(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses itself when the listener was lost or no attribute list was loaded.
        if (listener != null && attributes != null) {
            RalraTiaApp.getTracker().setScreenName("Vehicle Type Selection Dialog");
            RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
        } else {
            dismiss();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take, so the layout around the seek
     * bar does not move.
     */
    private void hideAttributeSelection(View view) {
        ((DiscreteScrollView)view.findViewById(R.id.attr_select_pager)).setVisibility(View.INVISIBLE);
        attrName.setVisibility(View.INVISIBLE);
        attrTitle.setVisibility(View.INVISIBLE);
        vehicleButton.setVisibility(View.INVISIBLE);
    }

    private void setupAttributeSlide(View view) {
        DiscreteScrollView pager = view.findViewById(R.id.attr_select_pager);

        List<PFleet> fleets = appState.getCustomAppFleet();
        // A fleet is passed only when there is exactly one. With a fleet, the adapter and the item
        // listener turn fleet attribute ids into global ids for the images.
        PFleet fleet = (fleets != null && fleets.size() == 1) ? fleets.get(0) : null;

        pager.setAdapter(new AttributeSliderAdapter(attributes, fleet));
        // Each time the centred item changes, stores its position for save, then updates the
        // button and both texts. With a single fleet, the id given to the button is first
        // converted to the global id.
        pager.addOnItemChangedListener((holder, position) -> {
            attributePosition = position;
            PAttribute attr = attributes.get(position);
            int id = attr != null ? attr.getId() : 0;
            String attrNameStr = attr != null ? attr.getName() : null;

            if (appState.getCustomAppFleet().size()==1 && attr != null) {
                id = appState.getCustomAppFleet().get(0).getGlobalAttributeIdFromFleetAttributeId(attr.getId());
            }
            vehicleButton.setAttributeValue(id, attrNameStr);
            vehicleButton.invalidate();
            attrName.setText(attr.getDescription());
            attrTitle.setText(attr.getName());
        });

        // Starts on the preselected attribute. An id that is not in the list starts on the first
        // item.
        pager.scrollToPosition(getPositionForAttributeId(attributeValue));

        // Items are scaled between 0.8 and 1.05 and faded between 0.5 and 1.0 alpha, pivoting at
        // bottom centre.
        pager.setItemTransformer(new ScaleFadeTransformer.Builder()
                .setMaxScale(1.05f)
                .setMinScale(0.8f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.BOTTOM)
                .setMaxAlpha(1.0f)
                .setMinAlpha(0.5f)
                .build());

    }

    /**
     * Returns the first index whose id equals attributeValue, or 0 when none matches. For ids [5,
     * 7, 9], the value 7 gives 1.
     */
    private int getPositionForAttributeId(int attributeValue) {
        for (int i=0; i<attributes.size(); i++) {
            if (attributeValue == attributes.get(i).getId()) return i;
        }
        return 0;
    }
}
