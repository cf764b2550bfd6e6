/*
 * Hosts the main screen: a toolbar plus one fragment container that shows either the category list
 * or one category's words. onCreate sets up the toolbar first and then picks the fragment. The
 * choice survives recreation because onSaveInstanceState stores the visible fragment's class name
 * under FRAGMENT_KEY, and initializeFragment reads it back. Fragments are tagged with their class
 * names, so getVisibleFragmentName, onBackPressed and the restore path all find them with
 * findFragmentByTag.
 */
package com.github.torviro.telmi.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.view.fragment.AboutFragment;
import com.github.torviro.telmi.view.fragment.LogoutFragment;
import com.github.torviro.telmi.view.fragment.MainCategoryFragment;
import com.github.torviro.telmi.view.fragment.MainCategoryListFragment;
import com.github.torviro.telmi.view.other.ToolbarWrapper;

public class MainActivity extends Activity {
    /**
     * Bundle key under which the tag of the visible fragment is saved across recreation.
     */
    private static final String FRAGMENT_KEY = "FRAGMENT_KEY";

    /**
     * Class names double as fragment tags, and MainCategoryListAdapter tags the category fragment
     * with getClass().getName(), which equals this value.
     */
    private static final String CATEGORY_FRAGMENT = MainCategoryFragment.class.getName();
    private static final String CATEGORY_LIST_FRAGMENT = MainCategoryListFragment.class.getName();

    /**
     * Created in initializeToolbar and later used by the menu handler and by state save and
     * restore.
     */
    private ToolbarWrapper toolbarWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The toolbar comes first so that toolbarWrapper exists before any menu or state callback
        // uses it.
        initializeToolbar();
        initializeFragment(savedInstanceState);
    }

    /**
     * On a fresh start this shows a new category list. After recreation it re-attaches the
     * fragment the framework restored under the saved tag, and any saved name other than the
     * list's selects the category fragment.
     */
    private void initializeFragment(Bundle savedInstanceState) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (savedInstanceState != null) {
            String visibleFragmentName = savedInstanceState.getString(FRAGMENT_KEY);
            // Example: if the category screen was visible, the saved value is
            // MainCategoryFragment's class name, so this test fails and the else branch replaces
            // the container with the restored fragment found by that tag.
            if (visibleFragmentName.equals(CATEGORY_LIST_FRAGMENT)) {
                transaction.replace(R.id.fragmentContainer,
                    getFragmentManager().findFragmentByTag(CATEGORY_LIST_FRAGMENT), CATEGORY_LIST_FRAGMENT);
            } else {
                transaction.replace(R.id.fragmentContainer,
                        getFragmentManager().findFragmentByTag(CATEGORY_FRAGMENT), CATEGORY_FRAGMENT);
            }
        } else {
            // On first launch the list is added without a back stack entry, so pressing back never
            // pops it.
            transaction.replace(R.id.fragmentContainer, new MainCategoryListFragment(), CATEGORY_LIST_FRAGMENT);
        }
        transaction.commit();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarWrapper = new ToolbarWrapper(toolbar, this);
        toolbarWrapper.initializeToolbar();

        setActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The first two menu icons are tinted white, so the menu resource must hold at least two
        // items or getItem(1) throws.
        menu.getItem(0).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        menu.getItem(1).getIcon().setTint(ContextCompat.getColor(this, R.color.colorWhite));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.addNewWord:
                startActivity(new Intent(this, AddWordActivity.class));
                return true;
            case R.id.showSynthesizerInput:
                // Toggling synthesizer input is delegated to the wrapper, which also saves and
                // restores the toolbar's state.
                toolbarWrapper.onSynthesizerButtonClick();
                return true;
            case R.id.logOut:
                LogoutFragment logoutFragment = new LogoutFragment();
                logoutFragment.show(getFragmentManager(), logoutFragment.getTag());
                return true;
            case R.id.showAboutDialog:
                AboutFragment aboutFragment = new AboutFragment();
                aboutFragment.show(getFragmentManager(), aboutFragment.getTag());
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a category pops the entry that was added when the category was opened, which
        // returns to the list. Back from the list sends the task to the background instead of
        // finishing the activity.
        if (getVisibleFragmentName().equals(CATEGORY_FRAGMENT)) {
            getFragmentManager().popBackStack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Toolbar state and the visible fragment's tag are put into the bundle before the
        // superclass saves the fragment state.
        toolbarWrapper.saveToolbarState(savedInstanceState);
        savedInstanceState.putString(FRAGMENT_KEY, getVisibleFragmentName());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // By the time this runs, onCreate has already created toolbarWrapper, so its state can be
        // restored here.
        toolbarWrapper.restoreToolbarState(savedInstanceState);
    }

    /**
     * Reports the category fragment only when it exists and is visible. Every other case,
     * including when no fragment is found, counts as the list.
     */
    private String getVisibleFragmentName() {
        Fragment categoryFragment = getFragmentManager().findFragmentByTag(CATEGORY_FRAGMENT);
        if (categoryFragment != null && categoryFragment.isVisible()) {
            return CATEGORY_FRAGMENT;
        } else {
            return CATEGORY_LIST_FRAGMENT;
        }
    }
}
