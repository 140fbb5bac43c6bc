package com.ralratia.lib.ui;

import android.view.View;

/**
 * The action button of a popover: its label and what a tap on it does.
 */
public abstract class PopWindowActionListener implements View.OnClickListener {
    private final String buttonText;

    public PopWindowActionListener(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonText() {
        return buttonText;
    }
}
