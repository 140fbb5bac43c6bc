/*
 * Shows one titled dialog that steps through a list of string-resource messages, one page at a
 * time, in a ViewFlipper. newInstance packs the title and message IDs into the fragment arguments,
 * and onCreateView reads them back to build one TextView per message. A single button moves
 * forward with Next and, on the last page, changes to Done and closes the dialog. A screen view is
 * sent to the app's analytics tracker each time the dialog resumes.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;

import java.util.ArrayList;

/**
 * Shows a series of help messages through to the user. Any number may be shown, with the view
 * automatically handling the buttons and "Done" button.
 */
public class HelpDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGES = "messages";

    /**
     *
     * Creates a HelpDialogFragment, setting the title and list of messages
     *
     * @param help_title The title to use
     * @param help_messages The messages to use
     * @return An instance of HelpDialogFragment that's ready for display
     */
    public static HelpDialogFragment newInstance(int help_title, ArrayList<Integer> help_messages) {
        // Values travel in the arguments Bundle, not in fields, so they are kept when the system
        // recreates the fragment.
        HelpDialogFragment f = new HelpDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, help_title);
        args.putIntegerArrayList(KEY_MESSAGES, help_messages);
        f.setArguments(args);
        return f;
    }

    private int step, max;
    private Button progressButton;
    private ViewFlipper flipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // The page index starts at the first message each time the fragment is created.
        step = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_help, container, false);

        flipper = v.findViewById(R.id.layout_help_flipper);

        TextView title = v.findViewById(R.id.help_title_text);
        title.setText(getArguments().getInt(KEY_TITLE));

        ArrayList<Integer> messages = getArguments().getIntegerArrayList(KEY_MESSAGES);
        if (messages !=  null) {
            // max is the index of the last page. With three messages max is 2, so two Next taps
            // show pages 1 and 2 and a third tap dismisses. With no message list, max stays 0 and
            // the button shows Done straight away.
            max = messages.size() - 1;
            for (Integer help_message : messages) {
                TextView tv = new TextView(getActivity());
                tv.setText(help_message);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                flipper.addView(tv);
            }
        }

        progressButton = v.findViewById(R.id.button_help_done);
        // The label is set both here and after each step so that it always matches the page being
        // shown.
        progressButton.setText(step == max ? R.string.button_done : R.string.button_next);
        progressButton.setOnClickListener(v1 -> {
            if (step == max) {
                dismiss();
            } else {
                step = step + 1;
                flipper.setDisplayedChild(step);
                progressButton.setText(step == max ? R.string.button_done : R.string.button_next);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is set on the tracker before the screen view hit is built and sent, so
        // the hit is recorded under this name.
        RalraTiaApp.getTracker().setScreenName("Multi-Step Help Dialog");
        RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
