/*
 * Confirmation dialog for logging out: OK removes the stored key and opens LoginActivity, while
 * Cancel, having no listener, only closes the dialog.
 */
package com.github.torviro.telmi.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.util.Utils;
import com.github.torviro.telmi.view.activity.LoginActivity;

/**
 * Asks before forgetting the stored activation key; the login screen follows.
 */
public class LogoutFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured once so the click listener can use the activity after onCreateDialog returns.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.logOutQuestion)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The key goes before LoginActivity starts, so no later request carries it
                        // until a new login stores another.
                        Utils.removeFromSharedPreferences(activity, "ACTIVATION_KEY");
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
