/*
 * The add-word screen: it gives WordActivity its layout, title and menu, and on save builds a new
 * Word from the form's name and category and posts it with the chosen picture through sendWord.
 */
package com.github.torviro.telmi.view.activity;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Word;

import okhttp3.Callback;

public class AddWordActivity extends WordActivity {

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_add_word;
    }

    @Override
    protected int getTitleResId() {
        return R.string.addWordTitle;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_add_word;
    }

    @Override
    protected void saveWordAndGoToMainActivity() {
        // A new Word has a null id, which addWord never sends.
        final Word word = new Word();
        word.setName(fragment.getWordName());
        word.setCategory(fragment.getWordCategory());
        sendWord(new WordRequest() {
            @Override
            public void send(String activationKey, Callback callback) {
                client.addWord(word, fragment.getPicture(), activationKey, callback);
            }
        });
    }
}
