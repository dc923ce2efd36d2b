package com.bridario.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the button once its text field holds any text. It never disables it again.
 */
public class EnableButtonWatcher implements TextWatcher {

    private final Button button;

    public EnableButtonWatcher(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0)
            button.setEnabled(true);
    }
}
