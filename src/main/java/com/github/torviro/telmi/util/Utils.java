/*
 * Static helpers shared by the screens: string values in the default shared preferences, short
 * toasts, JSON parsing through one Gson instance, and first-letter capitals.
 */
package com.github.torviro.telmi.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;

public class Utils {

    private static final Gson GSON = new Gson();

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getFromSharedPreferences(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void saveToSharedPreferences(Context context, String key, String value) {
        // apply writes to disk in the background, but a following read already sees the new value
        // in memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public static void showToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * For the network callbacks, which do not run on the UI thread.
     */
    public static void showToastOnUiThread(final Activity activity, final int messageResId) {
        // Runs the toast at once when already on the UI thread, and otherwise posts it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(activity, messageResId);
            }
        });
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Gson returns null for an empty input and throws JsonSyntaxException for malformed JSON.
        return GSON.fromJson(json, type);
    }

    public static String withUpperFirstLetter(String text) {
        if (text.isEmpty()) {
            return text;
        }
        // The empty check keeps substring(0, 1) from failing; "apple" becomes "Apple" in the
        // default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
