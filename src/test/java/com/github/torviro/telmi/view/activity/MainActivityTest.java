/*
 * Runs MainActivity against the server: the category list and a category's words, a category
 * deleted, a failing server, answers that arrive after a screen is gone, a missing key, speech
 * from a tapped word and from the toolbar field, recreation, and the about dialog. The server's
 * initial categories come in the order Animals, Food, Toys.
 */
package com.github.torviro.telmi.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.ServerTest;
import com.github.torviro.telmi.view.fragment.MainCategoryFragment;
import com.github.torviro.telmi.view.fragment.MainCategoryListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

public class MainActivityTest extends ServerTest {

    /**
     * Kept so a test can recreate the activity and reach the new instance through get().
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup takes the activity through create, start and resume, so its fragments and first
        // requests are under way.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheCategoriesAndOpensOne() throws Exception {
        logIn();
        MainActivity activity = start();
        RecyclerView list = waitForGrid(activity, MainCategoryListFragment.class, 3);
        assertEquals("Animals", text(list.getChildAt(0), R.id.categoryName));
        assertEquals("Toys", text(list.getChildAt(2), R.id.categoryName));

        // Row 1 is Food, which opens MainCategoryFragment with its three words.
        list.getChildAt(1).performClick();
        waitForGrid(activity, MainCategoryFragment.class, 3);
        assertEquals("Food", text(activity.findViewById(R.id.fragmentContainer), R.id.categoryName));

        // Back closes the category screen, and the list shows its three categories again.
        activity.onBackPressed();
        waitForGrid(activity, MainCategoryListFragment.class, 3);
    }

    @Test
    public void aCategoryThatIsGoneReturnsToTheList() throws Exception {
        logIn();
        MainActivity activity = start();
        RecyclerView list = waitForGrid(activity, MainCategoryListFragment.class, 3);
        // Deleted on the server after the list loaded, so the app still shows the category.
        server.deleteCategory(server.categories().get(0).id);

        list.getChildAt(0).performClick();
        waitForToast(R.string.errorCategoryNotExists);
        // The category screen closes and the reloaded list has two rows.
        waitForGrid(activity, MainCategoryListFragment.class, 2);
    }

    @Test
    public void serverErrorsAreToldNotParsed() throws Exception {
        logIn();
        MainActivity activity = start();
        RecyclerView list = waitForGrid(activity, MainCategoryListFragment.class, 3);
        // Every later request gets 500: the category load and the list's reload after it.
        server.failWith(500);

        list.getChildAt(0).performClick();
        // The category screen closes, and the list asks the failing server again.
        waitForToast(R.string.errorLoadingCategories);
        // The category's error is followed by the list's, so showedToast searches all toasts
        // rather than only the latest.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.errorLoadingCategory)));
    }

    /**
     * The server answers nothing while the test holds it.
     */
    @Test
    public void answersAfterTheScreenIsGoneAreDropped() throws Exception {
        logIn();
        // The first instance's requests are still open when recreate destroys it, so their answers
        // reach a screen that is gone.
        synchronized (server) {
            start();
            controller.recreate();
        }
        // Only the recreated instance's grid is checked, and it must fill despite the first
        // instance's late answers.
        RecyclerView list = waitForGrid(controller.get(), MainCategoryListFragment.class, 3);

        synchronized (server) {
            list.getChildAt(0).performClick();
            shadowOf(getMainLooper()).idle();
            // Leaving the category before its words arrive; the late answer must neither throw on
            // OkHttp's thread, which stopServer would catch, nor replace the list.
            controller.get().onBackPressed();
            shadowOf(getMainLooper()).idle();
        }
        waitForGrid(controller.get(), MainCategoryListFragment.class, 3);
    }

    @Test
    public void withoutAValidKeyTheLoginScreenOpens() throws Exception {
        // No logIn here, so the first load fails authorization and the screen hands over to
        // LoginActivity.
        MainActivity activity = start();
        waitForToast(R.string.errorUserAuthorization);
        waitForStart(activity, LoginActivity.class);
    }

    @Test
    public void tappingAWordSpeaksIt() throws Exception {
        logIn();
        MainActivity activity = start();
        waitForGrid(activity, MainCategoryListFragment.class, 3).getChildAt(0).performClick();
        RecyclerView words = waitForGrid(activity, MainCategoryFragment.class, 3);
        // Row 1 of Animals is dog; the click speaks at once, so no wait is needed.
        words.getChildAt(1).performClick();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("dog", shadowOf(speech).getLastSpokenText());

        // Rows bound again speak through the same engine.
        words.getAdapter().notifyDataSetChanged();
        // Runs the layout pass the change posts, so the rows are bound again before the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        words.getChildAt(2).performClick();
        assertSame(speech, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("cow", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void theToolbarFieldSpeaksItsTextOnDone() {
        MainActivity activity = start();
        EditText input = activity.findViewById(R.id.synthesizerInput);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Needs no key or server, because the field is local; showing it removes the toolbar logo.
        shadowOf(activity).clickMenuItem(R.id.showSynthesizerInput);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(null, toolbar.getLogo());

        input.setText("I am hungry");
        // Done speaks the text, then hides and clears the field and restores the logo.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("I am hungry", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("", input.getText().toString());
        assertNotNull(toolbar.getLogo());
    }

    @Test
    public void theToolbarFieldSurvivesRecreation() {
        start();
        shadowOf(controller.get()).clickMenuItem(R.id.showSynthesizerInput);
        ((EditText) controller.get().findViewById(R.id.synthesizerInput)).setText("water");

        // recreate rebuilds the activity from its saved state, so the field's visibility and text
        // must be restored from it.
        controller.recreate();
        EditText input = controller.get().findViewById(R.id.synthesizerInput);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("water", input.getText().toString());
    }

    @Test
    public void theAboutDialogShowsTheVersionAndTheYears() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.showAboutDialog);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        // The version comes from the build; the year text runs from the first year to the current
        // one, read from Calendar so the check holds in any later year.
        assertEquals("v1.1.0", text(content, R.id.version));
        assertEquals("2018 - " + Calendar.getInstance().get(Calendar.YEAR), text(content, R.id.year));
    }
}
