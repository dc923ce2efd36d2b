/*
 * Drawer fragment listing five fixed sections; a tap reports its position to the host activity
 * through NavigationDrawerCallbacks. The host must implement that interface and call setUp with
 * its DrawerLayout, which links an ActionBarDrawerToggle to the action bar. The selected position
 * survives recreation through the saved-instance bundle. A preference records that the user has
 * opened the drawer. While the drawer is open, the global menu is inflated and the title is set to
 * the app name.
 */
package com.bridario.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bridario.R;
import com.bridario.core.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Constants follow the same order as the titles in initSectionTitles, so a list position
     * matches a constant's ordinal.
     */
    public enum DrawerItem {
        SERVERLIST,
        PRIVACYPOLICY,
        TOS,
        MOREAPPS,
        BUG_REPORT
    }

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private NavigationDrawerCallbacks callbacks;
    private ListView listView;
    private View drawerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Persisted as navigation_drawer_learned; loaded in onCreate so a stored true is never written
     * again.
     */
    private boolean drawerLearned;
    /**
     * True when onCreate received a saved bundle.
     */
    private boolean fromSavedState;
    /**
     * Saved in onSaveInstanceState and restored in onCreate under
     * selected_navigation_drawer_position.
     */
    private int currentPosition = 0;
    /**
     * Built in onCreate and used as the adapter data in onCreateView, which runs later.
     */
    public String[] sectionTitles;

    private ActionBar getActionBar() {
        // Needs an AppCompatActivity host; any other host makes the cast throw ClassCastException.
        return ((AppCompatActivity) getActivity())
                .getSupportActionBar();
    }

    private void initSectionTitles() {
        List<String> titles = new ArrayList<>();

        titles.add(getString(R.string.server_list));
        titles.add(getString(R.string.privacy_policy));
        titles.add(getString(R.string.terms_of_service));
        titles.add(getString(R.string.more_apps));
        titles.add(getString(R.string.send_bug_report));

        sectionTitles = new String[titles.size()];
        // toArray fills the presized array and returns it.
        sectionTitles = titles.toArray(sectionTitles);
    }

    /**
     * Each step is null-checked so selection works before setUp and after onDetach clears
     * callbacks.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public void closeDrawer() {
        // Unlike isDrawerOpen, this uses drawerLayout without a check, so setUp must have run.
        drawerLayout.closeDrawers();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied a layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Must run before onConfigurationChanged or onOptionsItemSelected, which use drawerToggle
     * without a null check.
     */
    public void setUp(int fragmentId, DrawerLayout dl) {
        // The view with this id is the one the open and close calls test and move.
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout = dl;

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        final ActionBar ab = getActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setIcon(R.drawable.ic_app_logo);
        ab.setLogo(R.drawable.ic_app_logo);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);


        // A null toolbar makes the toggle drive the activity's action bar home button.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer events can arrive after the fragment is removed, when getActivity would
                // give null.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // remember that the user has seen the drawer
                if (!drawerLearned) {
                    drawerLearned = true;
                    PrefsUtil.getAppPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                // Rebuilding the menu reruns onCreateOptionsMenu, which chooses the menu from
                // isDrawerOpen.
                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
        };
        // Posted so the indicator syncs after the layout has restored its open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Lets the toggle's indicator follow the drawer as it slides.
        drawerLayout.addDrawerListener(drawerToggle);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // A non-activity context yields null; casting null succeeds, so callbacks stays null and
        // selectItem skips the callback.
        final Activity activity = (context instanceof Activity) ? (Activity) context : null;
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSectionTitles();

        drawerLearned = PrefsUtil.getAppPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // The position comes back here and is highlighted in onCreateView.
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home tap and opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        listView = (ListView) inflater.inflate(R.layout.drawer_main_activity_nav_drawer, container, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // simple_list_item_activated_1 shows the checked row as activated; the themed context
        // matches the action bar's theme.
        listView.setAdapter(new ArrayAdapter<String>(getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                sectionTitles));

        // Marks the restored or default position before any tap.
        listView.setItemChecked(currentPosition, true);

        return listView;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // After this, selections still update the list but no longer reach the old activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Key must match the one read back in onCreate.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    private void setupActionBar() {

        final ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.app_name_english);
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int index);
    }

}
