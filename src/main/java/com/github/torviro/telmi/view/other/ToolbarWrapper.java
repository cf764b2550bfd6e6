/*
 * Drives a speak-text feature from an activity's toolbar. One button press hides the logo and
 * shows and focuses a text field with the soft keyboard. The next press, or the keyboard's Done
 * action, passes the text to a Synthesizer, then clears and hides the field, hides the keyboard
 * and restores the logo. The field's visibility, text and selection survive activity recreation
 * through a Bundle. initializeToolbar must run before the other public methods, since it looks up
 * the field they all use.
 */
package com.github.torviro.telmi.view.other;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.speech.Synthesizer;

public class ToolbarWrapper {

    /**
     * Bundle keys shared by saveToolbarState and restoreToolbarState; both methods must use the
     * same names.
     */
    private final static String IS_VISIBLE_KEY = "IS_VISIBLE_KEY";
    private final static String CONTENT_KEY = "CONTENT_KEY";
    private final static String CURSOR_POSITION_START_KEY = "CURSOR_POSITION_START_KEY";
    private final static String CURSOR_POSITION_END_KEY = "CURSOR_POSITION_END_KEY";

    private Activity activity;
    private Toolbar toolbar;

    private Synthesizer synthesizer;
    private EditText synthesizerInput;

    private InputMethodManager keyboardManager;

    public ToolbarWrapper(Toolbar toolbar, Activity activity) {
        this.toolbar = toolbar;
        this.activity = activity;
        this.synthesizer = new Synthesizer(activity);
        this.keyboardManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void initializeToolbar() {
        toolbar.setLogo(R.drawable.logo_24);
        toolbar.setTitle("");
        synthesizerInput = activity.findViewById(R.id.synthesizerInput);
        // Returning true marks every editor action as handled, but only Done triggers speaking. It
        // runs the same steps, in the same order, as the visible branch of
        // onSynthesizerButtonClick.
        synthesizerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synthesizer.say(synthesizerInput.getText().toString());
                    hideAndClearSynthesizerInput();
                    hideKeyboard();
                    showLogo();
                }
                return true;
            }
        });
    }

    public void onSynthesizerButtonClick() {
        // The field's visibility is the toggle state. If visible, the user has typed and this
        // press speaks the text; otherwise this press opens the field.
        if (synthesizerInput.getVisibility() == View.VISIBLE) {
            synthesizer.say(synthesizerInput.getText().toString());
            hideAndClearSynthesizerInput();
            hideKeyboard();
            showLogo();
        } else {
            hideLogo();
            showAndFocusSynthesizerInput();
            showKeyboard();
        }
    }

    public void saveToolbarState(Bundle outState) {
        // The visibility flag is only written when the field is visible. restoreToolbarState reads
        // a missing key as false, so a hidden field stays hidden.
        if (synthesizerInput.getVisibility() == View.VISIBLE)
            outState.putBoolean(IS_VISIBLE_KEY, true);
        outState.putString(CONTENT_KEY, synthesizerInput.getText().toString());
        outState.putInt(CURSOR_POSITION_START_KEY, synthesizerInput.getSelectionStart());
        outState.putInt(CURSOR_POSITION_END_KEY, synthesizerInput.getSelectionEnd());
    }

    public void restoreToolbarState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean(IS_VISIBLE_KEY, false)) {
            synthesizerInput.setVisibility(View.VISIBLE);
            hideLogo();
        }
        // Text is restored before the selection so the saved cursor positions, which default to 0,
        // index into the restored content.
        synthesizerInput.setText(savedInstanceState.getString(CONTENT_KEY));
        int cursorPositionStart = savedInstanceState.getInt(CURSOR_POSITION_START_KEY, 0);
        int cursorPositionEnd = savedInstanceState.getInt(CURSOR_POSITION_END_KEY, 0);
        synthesizerInput.setSelection(cursorPositionStart, cursorPositionEnd);
    }

    private void showAndFocusSynthesizerInput() {
        synthesizerInput.setVisibility(View.VISIBLE);
        synthesizerInput.requestFocus();
    }

    private void hideAndClearSynthesizerInput() {
        synthesizerInput.setVisibility(View.GONE);
        synthesizerInput.setText("");
    }

    private void showLogo() {
        toolbar.setLogo(R.drawable.logo_24);
    }

    private void hideLogo() {
        toolbar.setLogo(null);
    }

    private void showKeyboard() {
        keyboardManager.showSoftInput(synthesizerInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        keyboardManager.hideSoftInputFromWindow(synthesizerInput.getWindowToken(), 0);
    }
}
