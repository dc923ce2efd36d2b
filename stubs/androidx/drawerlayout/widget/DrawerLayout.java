// Stand-in for androidx.drawerlayout.widget.DrawerLayout: a FrameLayout whose child laid out with
// layout_gravity start (or end) is a drawer; open means the drawer is shown, closed means hidden.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    /** Dims the content while a drawer is open. */
    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private Drawable shadow;
    private int shadowGravity;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Shadow drawn along the open edge of the drawer on the given side.
     */
    public void setDrawerShadow(int resId, int gravity) {
        shadow = getContext().getDrawable(resId);
        shadowGravity = gravity;
        invalidate();
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    public void openDrawer(View drawerView) {
        checkDrawer(drawerView);
        if (drawerView.getVisibility() != VISIBLE) {
            drawerView.setVisibility(VISIBLE);
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerOpened(drawerView);
            }
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        checkDrawer(drawerView);
        if (drawerView.getVisibility() == VISIBLE) {
            drawerView.setVisibility(GONE);
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerClosed(drawerView);
            }
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                closeDrawer(child);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawerView) {
        checkDrawer(drawerView);
        return drawerView.getVisibility() == VISIBLE;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if (isDrawerView(child)) {
            child.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch on the content beside an open drawer closes it and does not reach the content.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View open = findOpenDrawer();
            if (open != null && (ev.getX() < open.getLeft() || ev.getX() >= open.getRight()
                    || ev.getY() < open.getTop() || ev.getY() >= open.getBottom())) {
                closeDrawers();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean openDrawer = isDrawerView(child) && child.getVisibility() == VISIBLE;
        if (openDrawer) {
            canvas.drawColor(SCRIM_COLOR);
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (openDrawer && shadow != null && side(shadowGravity) == side(child)) {
            int width = shadow.getIntrinsicWidth();
            if (side(child) == Gravity.LEFT) {
                shadow.setBounds(child.getRight(), child.getTop(), child.getRight() + width,
                        child.getBottom());
            } else {
                shadow.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(),
                        child.getBottom());
            }
            shadow.draw(canvas);
        }
        return more;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && child.getVisibility() == VISIBLE) {
                return child;
            }
        }
        return null;
    }

    private View findDrawer(int gravity) {
        int wanted = side(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && side(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    private void checkDrawer(View view) {
        if (view == null || view.getParent() != this || !isDrawerView(view)) {
            throw new IllegalArgumentException("View " + view + " is not a drawer of this layout");
        }
    }

    private boolean isDrawerView(View child) {
        int side = side(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    /** The absolute horizontal side (LEFT or RIGHT) a child is laid out on, or 0. */
    private int side(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return 0;
        }
        return side(((FrameLayout.LayoutParams) params).gravity);
    }

    private int side(int gravity) {
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }
}
