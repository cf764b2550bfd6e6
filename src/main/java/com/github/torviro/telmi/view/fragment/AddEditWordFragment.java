/*
 * Form for entering a word's name, choosing its category in a spinner and attaching a gallery
 * picture; when hosted by EditWordActivity it first fetches the existing word. onCreateView wires
 * the views, shows a loading dialog and starts the word and category requests, whose OkHttp
 * callbacks can arrive in either order; each posts its view updates to the UI thread and then
 * tries to select the category, which happens only once both results are present. Picture choice
 * runs through a storage permission check, the system picker and onActivityResult. Entered values
 * survive recreation through the saved-state bundle.
 */
package com.github.torviro.telmi.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Category;
import com.github.torviro.telmi.model.Word;
import com.github.torviro.telmi.rest.RESTClient;
import com.github.torviro.telmi.util.Utils;
import com.github.torviro.telmi.view.activity.EditWordActivity;
import com.github.torviro.telmi.view.activity.LoginActivity;
import com.github.torviro.telmi.view.activity.MainActivity;
import com.github.torviro.telmi.view.adapter.AddEditWordCategoryAdapter;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AddEditWordFragment extends Fragment {

    private static final String WORD_NAME_KEY = "WORD_NAME_KEY";
    private static final String WORD_CURSOR_POSITION_START_KEY = "WORD_CURSOR_POSITION_START_KEY";
    private static final String WORD_CURSOR_POSITION_END_KEY = "WORD_CURSOR_POSITION_END_KEY";
    private static final String SELECTED_CATEGORY_KEY = "SELECTED_CATEGORY_KEY";
    private static final String PICTURE_KEY = "PICTURE_KEY";
    private static final String PICTURE_CHANGED_KEY = "PICTURE_CHANGED_KEY";
    private static final String WORD_KEY = "WORD_KEY";
    private static final int PICTURE_SELECTION_CODE = 1;
    private static final int PERMISSION_CODE = 2;

    private EditText wordEditText;
    private ImageView pictureImageView;
    private ImageView clearPictureButton;
    private Button browsePictureButton;
    private Spinner categorySpinner;

    /**
     * Bitmap currently shown in the picture view; null when no picture is set, after clearPicture,
     * or when it was not kept in the saved state.
     */
    private Bitmap picture;
    /**
     * Category list from the server, kept as a list for indexOf lookups; null until the category
     * response is parsed, which the selection logic treats as not loaded yet.
     */
    private List<Category> categories;
    /**
     * Set by onConfigurationChanged and cleared by the next onSaveInstanceState. With a recreation
     * for a configuration change, it decides whether the bitmap goes into the saved state.
     */
    private boolean screenOrientationChanged = false;
    /**
     * Becomes true as soon as the browse button is pressed, before permission or picker results
     * are known, so it stays true even if the user cancels; otherwise it changes only by restoring
     * saved state.
     */
    private boolean pictureChanged = false;

    private RESTClient client;
    private View inflatedView;
    /**
     * The fetched word in edit mode; null in add mode and until the word response is parsed, which
     * the category selection uses to tell the two cases apart.
     */
    private Word word;
    /**
     * Category read back from saved state; when present it is selected instead of the word's own
     * category.
     */
    private Category selectedCategory;
    private LoadingFragment loadingFragment;

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    public Word getWord() {
        return word;
    }

    public boolean isPictureChanged() {
        return pictureChanged;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_add_edit_word, container, false);
        client = new RESTClient();
        loadingFragment = new LoadingFragment();
        // initializeView has to run before loadData, because restoring saved state writes into the
        // views it looks up.
        initializeView();
        // The dialog is shown before any request starts; both callbacks dismiss this one dialog,
        // so in edit mode it closes on whichever response arrives first.
        loadingFragment.show(getFragmentManager(), loadingFragment.getTag());
        loadData(savedInstanceState);
        return inflatedView;
    }

    private void initializeView() {
        wordEditText = inflatedView.findViewById(R.id.wordName);
        pictureImageView = inflatedView.findViewById(R.id.wordPicture);
        clearPictureButton = inflatedView.findViewById(R.id.clearWordPicture);
        clearPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPicture();
            }
        });
        browsePictureButton = inflatedView.findViewById(R.id.chooseWordPicture);
        // Index 0 of the relative drawables is the start drawable, tinted white here; this expects
        // the layout to give the button one.
        browsePictureButton.getCompoundDrawablesRelative()[0].setTint(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        browsePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureChanged = true;
                checkExternalStoragePermission();
            }
        });
        categorySpinner = inflatedView.findViewById(R.id.wordCategory);
    }

    private void loadData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (getActivity() instanceof EditWordActivity) {
                loadWordFromWS();
            }
        } else {
            restoreInstanceState(savedInstanceState);
            // A word that had not arrived before the recreation is fetched again.
            if (word == null && getActivity() instanceof EditWordActivity) {
                loadWordFromWS();
            }
        }
        loadCategoriesFromWS();
    }

    private void loadWordFromWS() {
        Intent intent = getActivity().getIntent();
        // The word id comes from the launching intent and the activation key from shared
        // preferences; both are passed to the request as they are.
        String wordId = intent.getStringExtra("EDITED_WORD_KEY");
        String activationKey = Utils.getFromSharedPreferences(getActivity(), "ACTIVATION_KEY");
        client.getWord(wordId, activationKey, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The dialog is dismissed whatever happens, while the toast is skipped when the
                // fragment is no longer attached to an activity.
                loadingFragment.dismiss();
                if (getActivity() != null) {
                    Utils.showToastOnUiThread(getActivity(), R.string.errorLoadingPicture);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingFragment.dismiss();
                if (getActivity() != null) {
                    processWordResponse(response);
                }
                // The response is closed on every path, including a detached fragment or an error
                // status.
                response.close();
            }
        });
    }

    private void processWordResponse(Response response) throws IOException {
        // 401 sends the user to login and 404 returns to the main screen. Any other failing status
        // is reported like a network failure, and a success is parsed as the word.
        if (response.code() == 401) {
            Utils.showToastOnUiThread(getActivity(), R.string.errorUserAuthorization);
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else if (response.code() == 404) {
            Utils.showToastOnUiThread(getActivity(), R.string.errorWordNotExists);
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        } else if (!response.isSuccessful()) {
            Utils.showToastOnUiThread(getActivity(), R.string.errorLoadingPicture);
        } else {
            // The body can be read only once, so it is read here and parsed straight into the
            // Word.
            word = Utils.fromJson(response.body().string(), Word.class);
            initializeWordAndPicture();
        }
    }

    // Runs on the network callback thread, so UI updates are posted to the UI thread, unless the
    // screen is gone by the time the picture arrives
    private void initializeWordAndPicture() {
        try {
            // Picasso's synchronous get blocks until the bitmap is loaded, which is allowed here
            // because this runs on the callback thread rather than the UI thread.
            picture = Picasso.get().load(word.getPicturePath()).get();
        } catch (IOException e) {
            if (getActivity() != null) {
                Utils.showToastOnUiThread(getActivity(), R.string.errorLoadingPicture);
            }
            // On a failed load the method returns before the name, picture and category are put on
            // screen.
            return;
        }
        // The activity is read again after the blocking load, because the fragment may have been
        // detached while it waited.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wordEditText.setText(word.getName());
                showPictureAndHideButton();
                setWordCategoryIfEverythingLoaded();
            }
        });
    }

    private void loadCategoriesFromWS() {
        String activationKey = Utils.getFromSharedPreferences(getActivity(), "ACTIVATION_KEY");
        client.getAllCategories(activationKey, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loadingFragment.dismiss();
                if (getActivity() != null) {
                    Utils.showToastOnUiThread(getActivity(), R.string.errorLoadingCategories);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingFragment.dismiss();
                if (getActivity() != null) {
                    processCategoryResponse(response);
                }
                response.close();
            }
        });
    }

    private void processCategoryResponse(Response response) throws IOException {
        if (response.code() == 401) {
            Utils.showToastOnUiThread(getActivity(), R.string.errorUserAuthorization);
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else if (!response.isSuccessful()) {
            Utils.showToastOnUiThread(getActivity(), R.string.errorLoadingCategories);
        } else {
            Category[] categoryArray = Utils.fromJson(response.body().string(), Category[].class);
            categories = Lists.newArrayList(categoryArray);
            initializeCategoriesSpinner(categoryArray);
        }
    }

    private void initializeCategoriesSpinner(final Category[] categoryArray) {
        // Adapters must be set on the UI thread, and this is called from the callback thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddEditWordCategoryAdapter adapter = new AddEditWordCategoryAdapter(inflatedView.getContext(),
                        R.layout.fragment_add_edit_word_category_element, categoryArray);
                categorySpinner.setAdapter(adapter);
                setWordCategoryIfEverythingLoaded();
            }
        });
    }

    // Selects the category only once both the word and the category list are available
    private void setWordCategoryIfEverythingLoaded() {
        if (word != null && categories != null) {
            // The category is matched with indexOf, so this depends on Category equality. Example:
            // editing a word in category A, the user picks B and rotates; selectedCategory
            // restores as B, so B's index is selected, not A's.
            int index = selectedCategory == null ? categories.indexOf(word.getCategory()) : categories.indexOf(selectedCategory);
            categorySpinner.setSelection(index);
        }
        // In add mode a selection exists only after recreation; on a first start nothing is
        // selected here and the spinner keeps its default item.
        if (word == null && categories != null && selectedCategory != null) {
            int index = categories.indexOf(selectedCategory);
            categorySpinner.setSelection(index);
        }
    }

    private void clearPicture() {
        picture = null;
        pictureImageView.setImageBitmap(null);
        browsePictureButton.setVisibility(View.VISIBLE);
        clearPictureButton.setVisibility(View.GONE);
    }

    private void checkExternalStoragePermission() {
        // A granted permission opens the picker straight away; otherwise the system dialog is
        // shown and the picker waits for its result.
        int permission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            openPictureSelectionScreen();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code opens the picker; a denial or an empty result array,
        // as when the request is interrupted, does nothing.
        if (requestCode == PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPictureSelectionScreen();
        }
    }

    private void openPictureSelectionScreen() {
        // ACTION_PICK on the external image store lets the user choose one gallery image, returned
        // as a content URI.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICTURE_SELECTION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICTURE_SELECTION_CODE && resultCode == Activity.RESULT_OK) {
            try {
                openPicture(data);
            } catch (Exception e) {
                // Any failure while opening or decoding the chosen image ends in one toast; this
                // runs on the UI thread, so the direct toast call is used.
                Utils.showToast(getActivity(), R.string.errorLoadingPicture);
            }
        }
    }

    private void openPicture(Intent data) throws Exception {
        if (data != null && data.getData() != null) {
            try (InputStream stream = getActivity().getContentResolver().openInputStream(data.getData())) {
                picture = BitmapFactory.decodeStream(stream);
            }
            showPictureAndHideButton();
        }
    }

    private void showPictureAndHideButton() {
        pictureImageView.setImageBitmap(picture);
        browsePictureButton.setVisibility(View.GONE);
        clearPictureButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The word is saved so a recreated screen does not fetch it again; it is null in add mode.
        outState.putSerializable(WORD_KEY, word);
        outState.putString(WORD_NAME_KEY, wordEditText.getText().toString());
        outState.putInt(WORD_CURSOR_POSITION_START_KEY, wordEditText.getSelectionStart());
        outState.putInt(WORD_CURSOR_POSITION_END_KEY, wordEditText.getSelectionEnd());
        // Saves the spinner's current selection, which is null while the categories have not
        // arrived.
        outState.putSerializable(SELECTED_CATEGORY_KEY, getWordCategory());
        outState.putBoolean(PICTURE_CHANGED_KEY, pictureChanged);
        // The picture is only kept across a configuration change, such as a rotation
        if (screenOrientationChanged || getActivity().isChangingConfigurations()) {
            outState.putParcelable(PICTURE_KEY, picture);
            // Reset here so a later save without a new configuration change leaves the bitmap out.
            screenOrientationChanged = false;
        }
        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // The word is restored before loadData checks it, so a word already fetched is not
        // requested again.
        word = (Word) savedInstanceState.getSerializable(WORD_KEY);
        wordEditText.setText(savedInstanceState.getString(WORD_NAME_KEY));
        int start = savedInstanceState.getInt(WORD_CURSOR_POSITION_START_KEY, 0);
        int end = savedInstanceState.getInt(WORD_CURSOR_POSITION_END_KEY, 0);
        // Both cursor ends come from the same saved text, so they fit within it; the defaults of 0
        // and 0 put the cursor at the start.
        wordEditText.setSelection(start, end);
        selectedCategory = (Category) savedInstanceState.getSerializable(SELECTED_CATEGORY_KEY);
        pictureChanged = savedInstanceState.getBoolean(PICTURE_CHANGED_KEY);
        picture = savedInstanceState.getParcelable(PICTURE_KEY);
        // A picture that was not saved restores as null and the browse button stays visible.
        if (picture != null) {
            showPictureAndHideButton();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenOrientationChanged = true;
        }
    }

    public String getWordName() {
        return wordEditText.getText().toString();
    }

    public Category getWordCategory() {
        return (Category) categorySpinner.getSelectedItem();
    }
}
