// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle: ties the action bar's home button
// (or a Toolbar's navigation button) to the start drawer of a DrawerLayout.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;
    private final Drawable indicator;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
        Context themed = activity;
        if (toolbar == null && activity.getActionBar() != null) {
            themed = activity.getActionBar().getThemedContext();
        }
        this.indicator = new BarsDrawable(themed);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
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
     * Shows the drawer indicator, described as the action a tap would take now.
     */
    public void syncState() {
        int description = drawerLayout.isDrawerOpen(GravityCompat.START)
                ? closeDescription : openDescription;
        if (toolbar != null) {
            toolbar.setNavigationIcon(indicator);
            toolbar.setNavigationContentDescription(description);
            return;
        }
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(indicator);
            bar.setHomeActionContentDescription(description);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Toggles the drawer when the item is the home button; returns whether it was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            toggle();
            return true;
        }
        return false;
    }

    private void toggle() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Three horizontal bars in the bar's primary text colour.
     */
    private static class BarsDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        BarsDrawable(Context context) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            paint.setColor(a.getColor(0, Color.WHITE));
            a.recycle();
            size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float unit = b.height() / 12f;
            for (int i = 0; i < 3; i++) {
                float top = b.top + unit * (3 + 2.5f * i);
                canvas.drawRect(b.left + unit * 2, top, b.right - unit * 2, top + unit * 1.5f, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
