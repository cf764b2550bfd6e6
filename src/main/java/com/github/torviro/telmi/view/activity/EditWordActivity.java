/*
 * The edit screen: it shares WordActivity's save flow but changes the word the fragment loaded,
 * taking the name and category from the form and sending it with PUT under its existing id.
 */
package com.github.torviro.telmi.view.activity;

import android.graphics.Bitmap;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Word;

import okhttp3.Callback;

/**
 * Edits the word whose id comes under "EDITED_WORD_KEY"; AddEditWordFragment loads it.
 */
public class EditWordActivity extends WordActivity {

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_edit_word;
    }

    @Override
    protected int getTitleResId() {
        return R.string.editWordTitle;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_edit_word;
    }

    @Override
    protected void saveWordAndGoToMainActivity() {
        // The loaded Word is changed in place, so it keeps the id that picks the word to replace
        // on the server.
        final Word word = fragment.getWord();
        word.setName(fragment.getWordName());
        word.setCategory(fragment.getWordCategory());
        // The loaded picture is not sent back unless the user chose another one.
        final Bitmap picture = fragment.isPictureChanged() ? fragment.getPicture() : null;
        sendWord(new WordRequest() {
            @Override
            public void send(String activationKey, Callback callback) {
                // With a null picture the server keeps the old picture path, as
                // editsAWordsNameAndCategory checks.
                client.updateWord(word, picture, activationKey, callback);
            }
        });
    }
}
