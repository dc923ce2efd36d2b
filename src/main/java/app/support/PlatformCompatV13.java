/*
 * Reports the default display's size through Display.getSize, which is available from API 13.
 */
package app.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(13)
public class PlatformCompatV13 extends PlatformCompatV11 {

    @Override
    public final Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        // Stays (0, 0) when there is no window manager or no display.
        Point result = new Point();

        if (display != null) {
            display.getSize(result);
        }

        return result;
    }

}
