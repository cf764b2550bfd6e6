package com.github.torviro.telmi.view.activity;

import android.app.Activity;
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

/**
 * Base for the word add and edit screens. Subclasses supply the layout, title, menu and save step.
 */
public abstract class WordActivity extends Activity {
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
        // The subclass layout must declare an AddEditWordFragment with id addEditFragment, since
        // validation and delete both read it.
        fragment = (AddEditWordFragment) getFragmentManager().findFragmentById(R.id.addEditFragment);
    }

    protected abstract int getContentViewResId();

    protected abstract int getTitleResId();

    protected abstract int getMenuResId();

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResId(), menu);
        menu.getItem(0).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        // The first item is always tinted and a second only if present, so a one-item menu also
        // works.
        if (menu.size() > 1) {
            menu.getItem(1).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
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

    private void onSaveWordActionClick() {
        // Checks run in order and stop at the first failure, so only one toast shows. Saving needs
        // both a name and a picture.
        if (fragment.getWordName().isEmpty()) {
            Utils.showToast(getApplicationContext(), R.string.wordEmpty);
        } else if (fragment.getPicture() == null) {
            Utils.showToast(getApplicationContext(), R.string.wordPictureNotSelected);
        } else {
            saveWordAndGoToMainActivity();
        }
    }

    protected abstract void saveWordAndGoToMainActivity();

    private void onDeleteWordActionClick() {
        Bundle args = new Bundle();
        // Requires a loaded word. Its id reaches the delete dialog under WORD_ID_KEY.
        args.putString(WORD_ID_KEY, fragment.getWord().getId());
        DeleteWordFragment deleteWordFragmentFragment = new DeleteWordFragment();
        deleteWordFragmentFragment.setArguments(args);
        deleteWordFragmentFragment.show(getFragmentManager(), deleteWordFragmentFragment.getTag());
    }
}
