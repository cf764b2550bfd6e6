/*
 * Base for the Robolectric tests that talk to StubServer over HTTP. Before each test it starts a
 * server, points RESTClient at it and collects exceptions from every thread; afterward it stops
 * the server and fails on anything collected. Helpers store a server-issued key as if logged in,
 * and turn the main looper until a toast, a started activity or a grid with a given count appears.
 */
package com.github.torviro.telmi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.github.torviro.telmi.rest.RESTClient;
import com.github.torviro.telmi.util.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs each test against a fresh stand-in server, which the app reaches through its one setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;
    /**
     * Written by OkHttp's threads and read by the test thread, hence a copy-on-write list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // On a device an exception on OkHttp's threads ends the app; here it would only end the
        // thread, so each test fails on what it collects.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server = new StubServer(0);
        // Must come before any activity builds its RESTClient, which reads the property in its
        // constructor.
        System.setProperty(RESTClient.SERVER_URL_PROPERTY, server.url());
        // Android creates the providers that the manifest declares; Robolectric leaves it to us.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
        // Comparing with an empty list names every collected exception in the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    protected void logIn() {
        // Stores the key under the same preference name LoginActivity writes, so screens start
        // logged in.
        Utils.saveToSharedPreferences(RuntimeEnvironment.getApplication(), "ACTIVATION_KEY", server.issueKey());
    }

    protected static String storedKey() {
        // null when no key is stored, as after a logout or a refused login.
        return Utils.getFromSharedPreferences(RuntimeEnvironment.getApplication(), "ACTIVATION_KEY");
    }

    /**
     * The app answers on OkHttp's threads and posts back to the main looper, which this runs
     * until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Each round moves the looper's clock 20 ms so posted and delayed work runs; 500
            // rounds with a 20 ms sleep give the server at least 10 seconds of real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep lets OkHttp's threads answer and post their results before the next round.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static RecyclerView grid(Activity activity, Class<? extends Fragment> fragmentClass) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentClass.getName());
        // null while the fragment is absent or hidden, so the grid of a screen that was replaced
        // is not counted.
        return fragment == null || !fragment.isVisible() ? null : fragment.getView().findViewById(R.id.recyclerView);
    }

    /**
     * Waits until the fragment's grid shows that many items, and returns it.
     */
    protected static RecyclerView waitForGrid(Activity activity, Class<? extends Fragment> fragmentClass, int count)
            throws InterruptedException {
        waitFor(() -> {
            RecyclerView grid = grid(activity, fragmentClass);
            // getChildCount counts laid-out rows, so the items must be on screen, not only in the
            // adapter.
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == count;
        });
        return grid(activity, fragmentClass);
    }

    protected static void waitForToast(int messageResId) throws InterruptedException {
        final String message = RuntimeEnvironment.getApplication().getString(messageResId);
        // Only the latest toast counts, so an earlier toast with the same text can satisfy a later
        // wait; tests call ShadowToast.reset where that matters.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void waitForStart(Activity activity, Class<? extends Activity> started) throws InterruptedException {
        waitFor(() -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            // peek leaves the intent queued, so a test can still take it with
            // getNextStartedActivity.
            return intent != null && intent.getComponent().getClassName().equals(started.getName());
        });
    }
}
