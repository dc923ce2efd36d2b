// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle: ties the action bar's home button to
// the start drawer of a DrawerLayout.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /**
     * Describes the home button as the action a tap would take now.
     */
    public void syncState() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setHomeActionContentDescription(drawerLayout.isDrawerOpen(GravityCompat.START) ? closeDescription : openDescription);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Toggles the drawer when the item is the home button; returns whether it was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home)
            return false;
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            drawerLayout.openDrawer(GravityCompat.START);
        return true;
    }
}
