/*
 * Adds API 16 helpers: a notification built from a title, text and intent, an asynchronous Handler
 * obtained by reflection, and View.setBackground. Other helpers are inherited from the lower
 * levels.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

@TargetApi(16)
public class PlatformCompatV16 extends PlatformCompatV14 {

    @Override
    public final Notification createNotification(Context context, String channelId, String title, String text, PendingIntent contentIntent) {
        // Builds through newNotificationBuilder, so an override of that method also applies to
        // notifications made here.
        return newNotificationBuilder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build();
    }

    // creates an asynchronous Handler through the hidden constructor, falling back to a plain one
    @Override public Handler createHandler(Looper looper) {
        try {
            return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class)
                    .newInstance(looper, null, true);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException ignored) {
            // When the hidden constructor is missing or can't be accessed, this returns the plain
            // Handler from PlatformCompat.
            return super.createHandler(looper);
        } catch (InvocationTargetException e) {
            // The constructor itself threw. Unchecked exceptions and errors are rethrown as they
            // are, and a checked cause is wrapped in a RuntimeException.
            final Throwable cause = e.getCause();

            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }

            if (cause instanceof Error) {
                throw (Error)cause;
            }

            throw new RuntimeException(cause);
        }
    }

    @Override
    public final void setViewBackground(View view, Drawable drawable) {
        // View.setBackground is available from API 16
        view.setBackground(drawable);
    }

}
