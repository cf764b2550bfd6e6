/*
 * Shared base for word screens that hold an add/edit fragment. Subclasses supply the layout, title
 * and menu resources and the save action. This class validates the input, handles deletion, and
 * gives subclasses sendWord, which runs a request behind a loading dialog and reacts to the
 * status. onCreate inflates the subclass layout and then looks up the fragment with id
 * addEditFragment, so every subclass layout must contain it. A save goes through
 * onSaveWordActionClick, which checks the name and picture before calling the abstract
 * saveWordAndGoToMainActivity.
 */
package com.github.torviro.telmi.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.rest.RESTClient;
import com.github.torviro.telmi.util.Utils;
import com.github.torviro.telmi.view.fragment.AddEditWordFragment;
import com.github.torviro.telmi.view.fragment.DeleteWordFragment;
import com.github.torviro.telmi.view.fragment.LoadingFragment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class WordActivity extends Activity {
    /**
     * Bundle key that carries the word id to DeleteWordFragment.
     */
    public static final String WORD_ID_KEY = "WORD_ID_KEY";

    protected AddEditWordFragment fragment;
    protected RESTClient client;
    protected LoadingFragment loadingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());
        setTitle(getTitleResId());

        client = new RESTClient();
        loadingFragment = new LoadingFragment();
        // The fragment is read from the inflated layout, so setContentView must run first, and the
        // cast requires that addEditFragment be an AddEditWordFragment.
        fragment = (AddEditWordFragment) getFragmentManager().findFragmentById(R.id.addEditFragment);
    }

    protected abstract int getContentViewResId();

    protected abstract int getTitleResId();

    /**
     * The menu resource needs at least one item, because onCreateOptionsMenu tints item 0 without
     * checking.
     */
    protected abstract int getMenuResId();

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResId(), menu);
        menu.getItem(0).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        // A second icon is tinted only when it exists, so menus with a single item also work.
        if (menu.size() > 1) {
            menu.getItem(1).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.saveWord:
                onSaveWordActionClick();
                return true;
            case R.id.deleteWord:
                onDeleteWordActionClick();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The name is checked first, then the picture. The subclass save runs only when both are
     * present, so a word missing both shows only the empty-name toast.
     */
    private void onSaveWordActionClick() {
        if (fragment.getWordName().isEmpty()) {
            Utils.showToast(getApplicationContext(), R.string.wordEmpty);
        } else if (fragment.getPicture() == null) {
            Utils.showToast(getApplicationContext(), R.string.wordPictureNotSelected);
        } else {
            saveWordAndGoToMainActivity();
        }
    }

    protected abstract void saveWordAndGoToMainActivity();

    /**
     * Sends the subclass's save request with the stored key, showing loadingFragment until the
     * answer comes. Any other failing status is reported like a network failure.
     */
    protected void sendWord(WordRequest request) {
        loadingFragment.show(getFragmentManager(), loadingFragment.getTag());
        // The key is read on each send rather than cached.
        String activationKey = Utils.getFromSharedPreferences(this, "ACTIVATION_KEY");
        request.send(activationKey, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network or I/O failure the dialog closes and the save error is shown.
                // Nothing navigates away, so the user stays on the form.
                loadingFragment.dismiss();
                Utils.showToastOnUiThread(WordActivity.this, R.string.errorSavingWord);
            }

            @Override
            public void onResponse(Call call, Response response) {
                loadingFragment.dismiss();
                // Checks run in this order: 401 goes to login, 404 returns to the main screen, any
                // other non-2xx status stays on the form, and success confirms the save and
                // returns to the main screen. Example: a 500 fails isSuccessful and only shows
                // errorSavingWord.
                if (response.code() == 401) {
                    Utils.showToastOnUiThread(WordActivity.this, R.string.errorUserAuthorization);
                    startActivity(new Intent(WordActivity.this, LoginActivity.class));
                } else if (response.code() == 404) {
                    Utils.showToastOnUiThread(WordActivity.this, R.string.errorWordNotExists);
                    startActivity(new Intent(WordActivity.this, MainActivity.class));
                } else if (!response.isSuccessful()) {
                    Utils.showToastOnUiThread(WordActivity.this, R.string.errorSavingWord);
                } else {
                    Utils.showToastOnUiThread(WordActivity.this, R.string.wordSaved);
                    startActivity(new Intent(WordActivity.this, MainActivity.class));
                }
                // The response is closed on every branch after its code has been read.
                response.close();
            }
        });
    }

    /**
     * Lets each subclass supply its own call, while sendWord keeps the dialog and result handling
     * shared.
     */
    protected interface WordRequest {
        void send(String activationKey, Callback callback);
    }

    /**
     * Passes the edited word's id to the delete dialog, so fragment.getWord() must be non-null
     * when this runs.
     */
    private void onDeleteWordActionClick() {
        Bundle args = new Bundle();
        args.putString(WORD_ID_KEY, fragment.getWord().getId());
        DeleteWordFragment deleteWordFragment = new DeleteWordFragment();
        deleteWordFragment.setArguments(args);
        deleteWordFragment.show(getFragmentManager(), deleteWordFragment.getTag());
    }
}
