/*
 * Checks LoginActivity against the server: valid credentials store a key that then loads the three
 * categories, empty or wrong ones store nothing and start nothing, and the logout dialog removes
 * the key and opens login.
 */
package com.github.torviro.telmi.view.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.ServerTest;
import com.github.torviro.telmi.view.fragment.MainCategoryListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerTest {

    private static LoginActivity logInAs(String login, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only sends the request; the server answers later on OkHttp's thread, so
        // callers wait for its outcome.
        activity.findViewById(R.id.logIn).performClick();
        return activity;
    }

    @Test
    public void loggingInStoresAKeyThatLoadsTheCategories() throws Exception {
        LoginActivity activity = logInAs("parent", "board");
        waitForStart(activity, MainActivity.class);
        assertNotNull(storedKey());

        // A new MainActivity loads its grid with the stored key, showing the server accepts it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitForGrid(main, MainCategoryListFragment.class, 3);
    }

    @Test
    public void wrongOrMissingCredentialsStoreNothing() throws Exception {
        // The empty password is refused before any request, so this toast needs no server round
        // trip.
        logInAs("parent", "");
        waitForToast(R.string.loginOrPasswordEmpty);

        LoginActivity activity = logInAs("parent", "wrong");
        waitForToast(R.string.errorWrongCredentials);
        assertNull(storedKey());
        // The 401 toast ends the wrong-credentials branch, so by now nothing can still be stored
        // or started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggingOutRemovesTheKey() throws Exception {
        logIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.logOut);
        // The dialog appears through the main looper, so it is idled before ShadowDialog can find
        // it.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertNull(storedKey());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
