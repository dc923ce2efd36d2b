// Stand-in for androidx.drawerlayout.widget.DrawerLayout: a FrameLayout whose child laid out with
// layout_gravity start is the drawer; open means the drawer is shown, closed means hidden.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    /** Dims the content while the drawer is open. */
    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private Drawable shadow;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /** The shadow drawn along the open drawer's edge. */
    public void setDrawerShadow(int resId, int gravity) {
        shadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void openDrawer(int gravity) {
        View drawer = drawer();
        if (drawer.getVisibility() != VISIBLE) {
            drawer.setVisibility(VISIBLE);
            for (DrawerListener listener : listeners)
                listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(drawer());
    }

    public void closeDrawer(View drawerView) {
        if (drawerView.getVisibility() == VISIBLE) {
            drawerView.setVisibility(GONE);
            for (DrawerListener listener : listeners)
                listener.onDrawerClosed(drawerView);
        }
    }

    public void closeDrawers() {
        closeDrawer(drawer());
    }

    public boolean isDrawerOpen(int gravity) {
        return isDrawerOpen(drawer());
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView.getVisibility() == VISIBLE;
    }

    private boolean isDrawer(View child) {
        return child.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.START;
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i)))
                return getChildAt(i);
        }
        throw new IllegalStateException("No drawer view with layout_gravity start");
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The drawer starts closed.
        if (isDrawer(child))
            child.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch beside the open drawer closes it and does not reach the content.
        View drawer = drawer();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isDrawerOpen(drawer) && ev.getX() >= drawer.getRight()) {
            closeDrawer(drawer);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean open = isDrawer(child) && child.getVisibility() == VISIBLE;
        if (open)
            canvas.drawColor(SCRIM_COLOR);
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (open && shadow != null) {
            shadow.setBounds(child.getRight(), child.getTop(), child.getRight() + shadow.getIntrinsicWidth(), child.getBottom());
            shadow.draw(canvas);
        }
        return more;
    }
}
