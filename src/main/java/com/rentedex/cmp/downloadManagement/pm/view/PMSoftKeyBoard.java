/*
 * Opens and closes the soft keyboard for an EditText through the activity's InputMethodManager,
 * which is fetched once in the constructor.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 批注输入的软键盘
 */
public class PMSoftKeyBoard {

    private final InputMethodManager mInputMethodManager;

    public PMSoftKeyBoard(AppCompatActivity activity) {
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Puts the text in the field and opens the keyboard on it. */
    public void popUp(EditText editText, String text) {
        editText.setText(text);
        // Puts the cursor at the end, so typing continues the given text.
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
        // The field takes focus first, because the keyboard is shown for that field.
        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void close(EditText editText) {
        // Hides the keyboard by the field's window token, then drops the field's focus.
        mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }
}
