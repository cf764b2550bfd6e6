/*
 * Drives the add and edit word screens against the server: adding with a picked picture, the name
 * and picture checks, editing name and category while the picture stays, deleting behind the
 * addition question, server errors on each action, and rotation. Each test starts logged in, with
 * the server's categories read once, in the order the category spinner shows them.
 */
package com.github.torviro.telmi.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.ServerTest;
import com.github.torviro.telmi.view.adapter.MainCategoryAdapter;
import com.github.torviro.telmi.view.fragment.MainCategoryFragment;
import com.github.torviro.telmi.view.fragment.MainCategoryListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import server.StubServer;

public class WordActivityTest extends ServerTest {

    private List<StubServer.Category> categories;

    @Before
    public void logInAndReadCategories() {
        logIn();
        // Read before any screen opens; indexes 0 to 2 match the spinner positions that type
        // selects.
        categories = server.categories();
    }

    private static <T extends WordActivity> T startAndLoad(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Three spinner entries mean the categories have loaded; an edit screen must also hold its
        // loaded word before the test changes the form.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.wordCategory)).getCount() == 3
                && (!(activity instanceof EditWordActivity) || activity.fragment.getWord() != null));
        return activity;
    }

    private static EditWordActivity startEditing(StubServer.Word word) throws Exception {
        // The word's id travels in the intent under the key EditWordActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWordActivity.class)
                .putExtra(MainCategoryAdapter.EDITED_WORD_KEY, word.id);
        EditWordActivity activity = startAndLoad(EditWordActivity.class, intent);
        // Waits for the loaded name to fill the field, so later typing is not overwritten by the
        // load.
        waitFor(() -> ((EditText) activity.findViewById(R.id.wordName)).getText().toString().equals(word.name));
        return activity;
    }

    private static void type(Activity activity, String name, int categoryIndex) {
        ((EditText) activity.findViewById(R.id.wordName)).setText(name);
        ((Spinner) activity.findViewById(R.id.wordCategory)).setSelection(categoryIndex);
    }

    /**
     * Presses browse with the permission granted and hands back a picture from the picker.
     */
    private static void choosePicture(Activity activity) {
        // Granted first so the browse button goes straight to the picker rather than asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.chooseWordPicture).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker's result names a PNG on disk by a file URI.
        Uri picture = Uri.fromFile(new File("stubs/server/pictures/ball.png"));
        // Delivers the result for the picker intent, as when the user picks a file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void addsAWordToItsCategory() throws Exception {
        AddWordActivity activity = startAndLoad(AddWordActivity.class, null);
        type(activity, "pear", 1);
        choosePicture(activity);
        shadowOf(activity).clickMenuItem(R.id.saveWord);

        waitForStart(activity, MainActivity.class);
        List<StubServer.Word> food = server.words(categories.get(1).id);
        // Food had three words; the new one comes fourth and last.
        assertEquals(4, food.size());
        assertEquals("pear", food.get(3).name);
        // A stored picture path shows the Base64 PNG reached the server.
        assertNotNull(food.get(3).picturePath);
        waitForToast(R.string.wordSaved);
    }

    @Test
    public void aWordNeedsANameAndAPicture() throws Exception {
        AddWordActivity activity = startAndLoad(AddWordActivity.class, null);
        // An empty form fails on the name first, before the picture check.
        shadowOf(activity).clickMenuItem(R.id.saveWord);
        waitForToast(R.string.wordEmpty);

        type(activity, "pear", 1);
        shadowOf(activity).clickMenuItem(R.id.saveWord);
        waitForToast(R.string.wordPictureNotSelected);
        // Neither refused save reached the server: Food still has three words and no screen was
        // started.
        assertEquals(3, server.words(categories.get(1).id).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editsAWordsNameAndCategory() throws Exception {
        StubServer.Word cat = server.words(categories.get(0).id).get(0);
        String picturePath = cat.picturePath;
        EditWordActivity activity = startEditing(cat);
        // The cat starts in category 0, and the spinner shows it selected.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.wordCategory)).getSelectedItemPosition());
        type(activity, "kitten", 2);
        shadowOf(activity).clickMenuItem(R.id.saveWord);

        waitForStart(activity, MainActivity.class);
        // Animals had three words and lost the cat to Toys.
        assertEquals(2, server.words(categories.get(0).id).size());
        StubServer.Word kitten = server.word(cat.id);
        assertEquals("kitten", kitten.name);
        assertEquals(categories.get(2).id, kitten.category.id);
        // No new picture was chosen, so none was sent and the server kept the old path.
        assertEquals(picturePath, kitten.picturePath);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 2 is Toys, which now shows three words, the kitten among them.
        waitForGrid(main, MainCategoryListFragment.class, 3).getChildAt(2).performClick();
        waitForGrid(main, MainCategoryFragment.class, 3);
    }

    private static AlertDialog openDeleteDialog(EditWordActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.deleteWord);
        // The dialog appears through the main looper, so it is idled before ShadowDialog returns
        // it.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, String answer) {
        ((EditText) dialog.findViewById(R.id.captchaAnswer)).setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String sum(AlertDialog dialog) {
        // Splits "a + b = ?" on spaces: index 0 is a and index 2 is b, so "37 + 58 = ?" gives
        // "95".
        String[] question = ((TextView) dialog.findViewById(R.id.captchaQuestion)).getText().toString().split(" ");
        return String.valueOf(Integer.parseInt(question[0]) + Integer.parseInt(question[2]));
    }

    @Test
    public void theRightAnswerDeletesTheWord() throws Exception {
        StubServer.Word dog = server.words(categories.get(0).id).get(1);
        EditWordActivity activity = startEditing(dog);
        AlertDialog dialog = openDeleteDialog(activity);
        answer(dialog, sum(dialog));

        waitForToast(R.string.wordDeleted);
        waitForStart(activity, MainActivity.class);
        // server.word returns null once the word is deleted.
        assertNull(server.word(dog.id));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverErrorsAreToldAsFailures() throws Exception {
        EditWordActivity activity = startEditing(server.words(categories.get(0).id).get(1));
        // From here every request gets 500: the delete, the save and the next screen's category
        // load.
        server.failWith(500);
        AlertDialog dialog = openDeleteDialog(activity);
        answer(dialog, sum(dialog));
        waitForToast(R.string.errorDeletingWord);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.saveWord);
        waitForToast(R.string.errorSavingWord);
        // A failed save stays on the screen, so MainActivity is not started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A new add screen's category load also fails, and shows its own toast.
        Robolectric.setupActivity(AddWordActivity.class);
        waitForToast(R.string.errorLoadingCategories);
    }

    private static void rotate(ActivityController<EditWordActivity> controller) {
        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        // Flipping whichever orientation is current guarantees that the configuration really
        // changes.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // The activity is rebuilt unless it handles the change itself, so callers read
        // controller.get() afterward for the current instance.
        controller.configurationChange(rotated);
    }

    /**
     * The server answers nothing while the test holds it, so the first rotation comes before the
     * word.
     */
    @Test
    public void theWordAndAChosenPictureSurviveRotation() throws Exception {
        StubServer.Word dog = server.words(categories.get(0).id).get(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWordActivity.class)
                .putExtra(MainCategoryAdapter.EDITED_WORD_KEY, dog.id);
        ActivityController<EditWordActivity> controller;
        synchronized (server) {
            // Built and rotated while the server is held, so the first instance's word request is
            // still open when that instance goes.
            controller = Robolectric.buildActivity(EditWordActivity.class, intent).setup();
            rotate(controller);
        }
        // The loaded picture shows that the word reached the rotated instance.
        waitFor(() -> controller.get().fragment.getPicture() != null);

        choosePicture(controller.get());
        rotate(controller);
        // A picture chosen after loading must survive the second rotation along with the name.
        assertNotNull(controller.get().fragment.getPicture());
        assertEquals("dog", controller.get().fragment.getWordName());
    }

    @Test
    public void aWrongOrEmptyAnswerDeletesNothing() throws Exception {
        StubServer.Word dog = server.words(categories.get(0).id).get(1);
        EditWordActivity activity = startEditing(dog);
        // An empty answer fails parseInt in isAnswerCorrect and counts as wrong.
        answer(openDeleteDialog(activity), "");
        waitForToast(R.string.captchaQuestionWrongAnswer);

        // Cleared so the next wait cannot match the first wrong-answer toast.
        ShadowToast.reset();
        AlertDialog dialog = openDeleteDialog(activity);
        // Appending "1" turns a sum such as 95 into 951, which can never equal it.
        answer(dialog, sum(dialog) + "1");
        waitForToast(R.string.captchaQuestionWrongAnswer);
        // Neither answer deleted the word or left the screen.
        assertNotNull(server.word(dog.id));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
