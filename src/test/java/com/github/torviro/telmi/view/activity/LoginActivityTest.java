package com.github.torviro.telmi.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerTest {

    private static LoginActivity logInAs(String login, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.logIn).performClick();
        return activity;
    }

    @Test
    public void loggingInStoresAKeyThatLoadsTheCategories() throws Exception {
        LoginActivity activity = logInAs("parent", "board");
        waitForStart(activity, MainActivity.class);
        assertNotNull(storedKey());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.recyclerView);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
    }

    @Test
    public void wrongOrMissingCredentialsStoreNothing() throws Exception {
        logInAs("parent", "");
        waitForToast(R.string.loginOrPasswordEmpty);

        LoginActivity activity = logInAs("parent", "wrong");
        waitForToast(R.string.errorWrongCredentials);
        assertNull(storedKey());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggingOutRemovesTheKey() throws Exception {
        logIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.logOut);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(storedKey());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
