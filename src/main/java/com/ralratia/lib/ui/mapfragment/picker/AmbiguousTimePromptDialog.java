/*
 * The caller passes in the zone and both instants through setValues before showing. They are saved
 * to the instance state as a zone ID and two epoch-millisecond values and rebuilt in
 * onCreateDialog when the fields are still null, as after the fragment is recreated. Picking a
 * list item hands the matching Date to the listener, and cancel only dismisses. The listener is
 * not saved, so after recreation it must be set again for a choice to be reported.
 */
package com.ralratia.lib.ui.mapfragment.picker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralratia.lib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks which of the two instants of a wall-clock time in a daylight-saving overlap is meant. Each
 * is shown with its zone abbreviation, for example "01:30 BST" and "01:30 GMT".
 */
public class AmbiguousTimePromptDialog extends DialogFragment {

    public interface Listener {
        void onSelected(AmbiguousTimePromptDialog dialog, Date validatedPickupTime);
    }

    private static final String STATE_ZONE = "zone";
    private static final String STATE_BEFORE = "dateBefore";
    private static final String STATE_AFTER = "dateAfter";

    private Calendar zoneCalendar;
    private Date dateBefore;
    private Date dateAfter;
    private Listener listener;

    /**
     * zoneCalendar gives the time zone the two instants are shown in.
     */
    public void setValues(Calendar zoneCalendar, Date dateBefore, Date dateAfter) {
        this.zoneCalendar = zoneCalendar;
        this.dateBefore = dateBefore;
        this.dateAfter = dateAfter;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three values are written together or not at all, so on restore a check for the zone
        // key alone is enough.
        if (zoneCalendar != null && dateBefore != null && dateAfter != null) {
            outState.putString(STATE_ZONE, zoneCalendar.getTimeZone().getID());
            outState.putLong(STATE_BEFORE, dateBefore.getTime());
            outState.putLong(STATE_AFTER, dateAfter.getTime());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only when setValues was not called on this instance; values set directly always
        // win over saved ones.
        if (zoneCalendar == null && savedInstanceState != null && savedInstanceState.containsKey(STATE_ZONE)) {
            // Only the zone is kept from the rebuilt calendar; the current time it holds is never
            // read.
            zoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(savedInstanceState.getString(STATE_ZONE)));
            dateBefore = new Date(savedInstanceState.getLong(STATE_BEFORE));
            dateAfter = new Date(savedInstanceState.getLong(STATE_AFTER));
        }
        // Both formatters use the pickup's zone, so the title and items show the wall-clock time
        // there, not on the device; the zzz pattern gives each item the zone abbreviation that
        // tells the two instants apart.
        DateFormat title = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
        DateFormat item = new SimpleDateFormat("HH:mm zzz", Locale.getDefault());
        title.setTimeZone(zoneCalendar.getTimeZone());
        item.setTimeZone(zoneCalendar.getTimeZone());
        // Index 0 is dateBefore and index 1 is dateAfter, in the same order as the item strings,
        // so the which argument maps straight onto the chosen instant.
        final Date[] dates = {dateBefore, dateAfter};
        return new AlertDialog.Builder(requireContext())
                .setTitle(title.format(dateBefore))
                .setItems(new String[]{item.format(dateBefore), item.format(dateAfter)}, (dialog, which) -> {
                    // With no listener a choice only closes the dialog, and no time is returned.
                    if (listener != null) {
                        listener.onSelected(this, dates[which]);
                    }
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
