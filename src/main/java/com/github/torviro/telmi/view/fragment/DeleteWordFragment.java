/*
 * Captcha-guarded dialog that deletes a word. onCreateDialog builds the view, draws a new question
 * or restores the saved one so recreation keeps the same question, and wraps the view in an
 * AlertDialog. The OK button and the keyboard's done action both check the answer; a correct one
 * shows a loading dialog and sends a delete request for the id in the fragment arguments, and the
 * response status decides the toast and the next screen.
 */
package com.github.torviro.telmi.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.captcha.CaptchaMachine;
import com.github.torviro.telmi.captcha.CaptchaQuestion;
import com.github.torviro.telmi.rest.RESTClient;
import com.github.torviro.telmi.util.Utils;
import com.github.torviro.telmi.view.activity.LoginActivity;
import com.github.torviro.telmi.view.activity.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DeleteWordFragment extends DialogFragment {

    private static final String QUESTION_KEY = "QUESTION_KEY";

    private RESTClient client;
    private TextView questionTextView;
    private EditText answerEditText;
    private CaptchaQuestion question;
    /**
     * Kept from creation because the request callbacks can run after the dialog has closed and the
     * fragment is detached, when getActivity would give null.
     */
    private Activity activity;
    private LoadingFragment loadingFragment;
    private View inflatedView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loadingFragment = new LoadingFragment();
        client = new RESTClient();
        activity = getActivity();
        initializeView();
        initializeQuestion(savedInstanceState);
        return createDialog();
    }

    private void initializeView() {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        inflatedView = activity.getLayoutInflater().inflate(R.layout.fragment_delete_word, null);
        questionTextView = inflatedView.findViewById(R.id.captchaQuestion);
        answerEditText = inflatedView.findViewById(R.id.captchaAnswer);
        answerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onConfirmClick();
                    // Only the dialog's buttons close it on their own, so the done action
                    // dismisses it explicitly.
                    dismiss();
                }
                // Returning true consumes every editor action, including those other than done.
                return true;
            }
        });
    }

    private void initializeQuestion(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A question is drawn only on first creation; the saved one is reused after
            // recreation, so rotating does not change the question.
            question = CaptchaMachine.drawQuestion();
        } else {
            question = (CaptchaQuestion) savedInstanceState.getSerializable(QUESTION_KEY);
        }
        questionTextView.setText(question.getQuestion());
    }

    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.captchaQuestion)
                .setView(inflatedView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onConfirmClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private void onConfirmClick() {
        String answer = answerEditText.getText().toString();
        if (CaptchaMachine.isAnswerCorrect(question, answer)) {
            deleteWordFromDB();
        } else {
            // A wrong answer only shows a toast; the dialog closes anyway and no request is sent.
            Utils.showToast(activity, R.string.captchaQuestionWrongAnswer);
        }
    }

    private void deleteWordFromDB() {
        loadingFragment.show(getFragmentManager(), loadingFragment.getTag());
        // The creator must put the word id under WORD_ID_KEY in the arguments.
        String wordId = getArguments().getString("WORD_ID_KEY");
        String activationKey = Utils.getFromSharedPreferences(activity, "ACTIVATION_KEY");
        client.deleteWord(wordId, activationKey, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loadingFragment.dismiss();
                // Callbacks run on OkHttp's threads, so toasts go through the UI-thread helper.
                Utils.showToastOnUiThread(activity, R.string.errorDeletingWord);
            }

            @Override
            public void onResponse(Call call, Response response) {
                loadingFragment.dismiss();
                processResponse(response);
                // Closed after processing, whatever the status.
                response.close();
            }
        });
    }

    /**
     * Any other failing status is reported like a network failure. A success returns to the main
     * screen.
     */
    private void processResponse(Response response) {
        // 401 sends the user to login and 404 to the main screen.
        if (response.code() == 401) {
            Utils.showToastOnUiThread(activity, R.string.errorUserAuthorization);
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        } else if (response.code() == 404) {
            Utils.showToastOnUiThread(activity, R.string.errorWordNotExists);
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
        } else if (!response.isSuccessful()) {
            Utils.showToastOnUiThread(activity, R.string.errorDeletingWord);
        } else {
            Utils.showToastOnUiThread(activity, R.string.wordDeleted);
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(QUESTION_KEY, question);
        super.onSaveInstanceState(outState);
    }
}
