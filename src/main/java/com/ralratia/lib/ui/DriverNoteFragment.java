/*
 * Shows a dialog for editing a note to the driver and hands the text back through a Listener when
 * the dialog closes. newInstance keeps the listener in a field and the starting note in the
 * arguments. onCreateView fills the text field from the arguments. onResume shows the keyboard,
 * logs the screen view and widens the dialog. The save button only calls dismiss, and dismiss is
 * where the current text is delivered.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;

/**
 * Fragment to display the driverNote entry
 */

public class DriverNoteFragment extends DialogFragment {
    public static final String KEY_NOTE = "driver_note";
    private EditText driverNote;
    private TextInputLayout textInputLayout;
    private Button saveButton;

    private Listener listener;

    public static DriverNoteFragment newInstance(Listener listener, String note) {
        DriverNoteFragment fragment = new DriverNoteFragment();
        // The listener lives only in this field, not in the arguments, so an instance created
        // without newInstance has none and closes itself in onResume.
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString(KEY_NOTE, note);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_driver_note, container, false);

        textInputLayout = view.findViewById(R.id.layout_driver_note);
        textInputLayout.setHintEnabled(false);

        driverNote = view.findViewById(R.id.edittext_driver_note);
        if (getArguments() != null) {
            final String note = getArguments().getString(KEY_NOTE);
            driverNote.setText(note);
        }

        // While the field has focus, it shows the label and the layout's floating hint is on.
        // Without focus, the floating hint is off and the hint text sits inside the field.
        driverNote.setOnFocusChangeListener((v, hasFocus) -> {
            driverNote.setHint(hasFocus ? R.string.driver_note_label : R.string.driver_note_hint);
            textInputLayout.setHintEnabled(hasFocus);
        });
        saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener == null) {
            dismiss();
            return;
        }

        listener.showKeyboard(driverNote);
        RalraTiaApp.getTracker().setScreenName("Driver note Dialog");
        RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Stretches the dialog window to the full screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        driverNote.requestFocus();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Clearing the listener after one delivery means later dismiss calls do not send the note
        // again.
        if (listener != null) {
            listener.setDriverNote(driverNote.getText().toString());
            listener = null;
        }
    }

    public interface Listener {
        void setDriverNote(String note);

        void showKeyboard(View view);
    }
}
