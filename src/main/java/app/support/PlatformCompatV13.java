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
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // A missing window service or display leaves the returned point at 0,0.
        Display d = w == null ? null : w.getDefaultDisplay();
        Point result = new Point();

        if (d != null) {
            d.getSize(result);
        }

        return result;
    }

}
