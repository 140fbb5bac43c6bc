/*
 * Android view that shows the attribute button and opens the pickup date, time and warning dialogs
 * through the hosting context. Every constructor inflates the layout, and onFinishInflate finds
 * the button and stores the host Context as the parent. injectModel must run after that, because
 * it reads app state and the fleet manager from the parent to build the presenter. The presenter
 * drives this view through the contract callbacks, while clicks and dialog listeners send choices
 * back through the presenter. onResume throws if injectModel has not run, and onPause and
 * onDestroy also expect a presenter to exist.
 */
package com.ralratia.lib.ui.mapfragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.AttributeSelectDialog;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.mapfragment.picker.AmbiguousTimePromptDialog;
import com.ralratia.lib.ui.mapfragment.picker.CalendarDatePicker;
import com.ralratia.lib.ui.mapfragment.picker.InvalidTimeAdjustedDialog;
import com.ralratia.lib.ui.mapfragment.picker.RadialTimePicker;
import com.ralratia.lib.ui.stylekit.VehicleTypeImageButton;

import java.util.Date;

public class ActionButtonOverlay  extends LinearLayout implements ActionButtonOverlayContract.View {

    private VehicleTypeImageButton attrButton;
    private ActionButtonOverlayContract.Presenter presenter;
    private AttributeSelectDialog attributeSelectDialog;
    /**
     * Host context cast to ContextInterface; it supplies the presenter's dependencies and shows
     * every dialog.
     */
    private ContextInterface parent;


    public ActionButtonOverlay(Context context) {
        super(context);
        init();
    }

    public ActionButtonOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionButtonOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.action_button_layout, this);
    }

    @Override
    public void injectModel(MapViewModel model) {
        // Needs parent, which is only set in onFinishInflate; each call builds a new presenter.
        this.presenter = new ActionButtonOverlayPresenter(this, parent.getAppState(), parent.getFleetManager(), model);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        attrButton = findViewById(R.id.button_attrs);
        // The attribute is read at click time, so the dialog preselects the current model value.
        attrButton.setOnClickListener(view -> onAttributeSelect(presenter.getAttributeValue()));
        // The cast throws ClassCastException if the host context does not implement
        // ContextInterface.
        this.parent = ((ContextInterface)getContext());

    }


    @Override
    public void onPause() {
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        if (presenter != null)
            presenter.onViewAttached();
        else
            throw new IllegalStateException("Presenter not initialized");
    }

    @Override
    public void onDestroy() {
        presenter.onViewDestroyed();
    }

    @Override
    public void updateAttrButtonValue(
            int buttonAttrValue,
            String buttonAttrText,
            int numPassengers) {
        // The button is null until onFinishInflate has run, so updates that arrive earlier are
        // skipped.
        if (attrButton != null) {
            attrButton.setAttributeValue(buttonAttrValue, buttonAttrText);
            attrButton.setNumPassengers(numPassengers);
            attrButton.invalidate();
        }
    }
    
    private void onAttributeSelect(PAttribute attrVal) {
        // -1 is passed when no attribute is selected yet.
        int attrId = attrVal != null ? attrVal.getId() : -1;

        attributeSelectDialog = AttributeSelectDialog.newInstance(
                attrId,
                presenter.getNumPassengers(),
                new AttributeSelectDialog.Listener() {
                    @Override
                    public void attributeValueUpdated(PAttribute attributeValue) {
                        // Only the model is written here; the button is redrawn by the presenter's
                        // listener on the model's "attribute" property.
                        presenter.setAttributeValue(attributeValue);
                    }

                    @Override
                    public void passengerNumberUpdated(int num) {
                        // Passenger changes have no such listener, so the button is updated
                        // directly after the model.
                        presenter.setNumPassengers(num);
                        attrButton.setNumPassengers(num);
                        attrButton.invalidate();
                    }
                });

        attributeSelectDialog.setShowsDialog(true);
        parent.pushDialogFragment(attributeSelectDialog, "attribute");
    }



    public void onTimeSelect() {
        // Starts the fleet lookup, which runs asynchronously, if the pickup model has no fleets
        // yet, so the data can arrive while the user picks a date.
        presenter.validateFleetData();
        CalendarDatePicker calendarPicker = new CalendarDatePicker();
        calendarPicker.setThemeCustom(R.style.MyCustomBetterPickersDialogs);
        parent.pushDialogFragment(calendarPicker, "date");
    }

    @Override
    public void onDateSelected() {
        // Called when the pickup time model reports a date with a non-null local time, so the time
        // picker follows the date picker.
        RadialTimePicker timePicker = new RadialTimePicker();
        timePicker.setThemeCustom(R.style.MyCustomBetterPickersDialogs);
        parent.pushDialogFragment(timePicker, "date");
    }

    @Override
    public void warnInvalidTimeAdjusted() {
        InvalidTimeAdjustedDialog dialog = new InvalidTimeAdjustedDialog();
        parent.pushDialogFragment(dialog, "invalid");
    }

    @Override
    public void promptAmbiguousTime(Date[] dates) {
        // Expects at least two dates, the earlier and the later reading of the chosen time.
        Date dateBefore = dates[0];
        Date dateAfter = dates[1];
        AmbiguousTimePromptDialog dialog = new AmbiguousTimePromptDialog();
        dialog.setValues(presenter.getPickupTimeZoneCalendar(), dateBefore, dateAfter);
        dialog.setListener(ambiguousTimeDialogListener);
        parent.pushDialogFragment(dialog, "ambiguous");
    }

    /**
     * One listener is shared by every ambiguous-time dialog; the chosen date goes to the pickup
     * time model.
     */
    private final AmbiguousTimePromptDialog.Listener ambiguousTimeDialogListener = new AmbiguousTimePromptDialog.Listener() {
        @Override
        public void onSelected(AmbiguousTimePromptDialog dialog, Date validatedPickupTime) {
            presenter.setPickupValidatedTime(validatedPickupTime);
        }
    };
}
