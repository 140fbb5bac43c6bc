package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralratia.lib.R;
import com.ralratia.lib.core.messages.ProblemReportInterface;

import java.util.Date;

/**
 * Lets the passenger write to the service. The text goes out as a ServiceFeedback report, which
 * adds the passenger's contact details and last booking, and the screen then closes.
 */
public class FeedbackFragment extends RalraTiaFragment {

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.FEEDBACK_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_feedback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        EditText feedbackText = view.findViewById(R.id.edittext_feedback);
        Button sendButton = view.findViewById(R.id.button_send_feedback);
        sendButton.setOnClickListener(v -> {
            String text = feedbackText.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            getProblemReporter().sendProblemReport(text, null, new Date(),
                    ProblemReportInterface.ReportType.ServiceFeedback);
            Toast.makeText(getContext(), R.string.toast_feedback_sent, Toast.LENGTH_SHORT).show();
            hideKeyboard(feedbackText);
            getActivity().onBackPressed();
        });
        return view;
    }
}
