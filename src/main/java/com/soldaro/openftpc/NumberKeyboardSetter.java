/*
 * Makes an EditTextPreference's input field take numbers by setting its input type to the number
 * class when bound.
 */
package com.soldaro.openftpc;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class NumberKeyboardSetter implements EditTextPreference.OnBindEditTextListener {

    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
