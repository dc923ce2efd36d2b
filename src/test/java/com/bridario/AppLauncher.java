/*
 * Drives the app under Robolectric from its launcher activity through at most ten activity
 * screens, with a local MainServer answering remote config. start registers the API service
 * binding and then hands each intent to show. show builds the activity and advances the main
 * looper in 50 ms steps, starting any services the app queued. It stops once the app starts
 * another in-package activity, once the activity finishes, or after six seconds. The screen and
 * any newly shown dialog then go to capture, which prints the visible texts gathered by
 * collectTexts and writes a numbered PNG. screenCount and seenDialogs carry across screens, so
 * file numbers keep rising and each dialog is captured once.
 */
package com.bridario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridario.api.ExternalOpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.MainServer;

/**
 * Starts the app as its host would: the Application from the manifest, then the launcher activity
 * and each activity and service the app starts in turn, with the main looper running. Prints each
 * screen's texts and writes a PNG of it to target/screens/ (the build folder's screens/). The app reaches the network through the
 * main-server stand-in on this machine, named by the remoteconfig.url setting.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Upper bound on how long show advances one activity; at 50 ms per pass this is at most 120
     * passes.
     */
    private static final long SCREEN_MILLIS = 6000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Can be overridden by the screens.dir system property; start creates the folder before any
     * capture.
     */
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * The shown-dialog list can still hold dialogs from earlier screens, so this set keeps a
     * dialog that stays up from being written again after every later screen.
     */
    private final Set<Dialog> seenDialogs = new HashSet<>();
    /**
     * Used both in the printed heading and as the two-digit file prefix, e.g. the third capture,
     * of MainActivity, becomes 03-MainActivity.png.
     */
    private int screenCount;

    @Test
    public void start() throws Exception {
        // Port 0 lets MainServer pick a free port, so the config URL can only be built from
        // getPort after start.
        MainServer.start(0);
        System.setProperty("remoteconfig.url", "http://127.0.0.1:" + MainServer.getPort() + "/config");
        screens.mkdirs();
        // The host binds the engine's API service for the activities that ask for it.
        Intent api = new Intent(app, ExternalOpenVPNService.class);
        // Maps a bindService for this intent to the binder of a service built and created here, so
        // the app's activities receive it on binding.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(api,
                new ComponentName(app, ExternalOpenVPNService.class),
                Robolectric.buildService(ExternalOpenVPNService.class, api).create().get().onBind(api));

        System.out.println("Application: " + app.getClass().getName());
        // The loop ends when show returns null, meaning no further in-package activity was
        // started, or after ten screens.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; next != null && i < 10; i++) {
            next = show(next);
        }
        MainServer.stop();
    }

    /** Runs one activity until it starts the next one or its time is up; returns the next one. */
    private Intent show(Intent intent) throws Exception {
        // The class comes from the intent's explicit component: the launch intent names the
        // launcher activity, and nextActivity returns only intents whose component is in this
        // package.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the window's decor view
        // exists before the wait loop.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = null;
        // Each pass sleeps 50 ms of real time so background threads can progress, then advances
        // the main looper by 50 ms so posted and delayed work runs.
        for (long t = 0; t < SCREEN_MILLIS && next == null; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Services are started inside the loop, so a service requested during the wait is
            // created before the next pass.
            startServices();
            next = nextActivity();
            // An activity that finishes without starting another ends the wait early; one that
            // starts another leaves through the loop condition with that intent.
            if (activity.isFinishing() && next == null) break;
        }
        // The screen is captured whatever ended the loop, including the six-second limit.
        capture(type.getSimpleName(), activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing skips dismissed dialogs, and add returns false for one already captured,
            // so each dialog is written once, named after the screen it first appeared over.
            if (dialog.isShowing() && seenDialogs.add(dialog))
                capture(type.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
        }
        return next;
    }

    /** The next activity the app started inside itself; pages it opens in other apps are printed. */
    private Intent nextActivity() {
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so intents aimed elsewhere
        // are consumed and printed here rather than seen again.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component, such as an implicit view intent, counts as outside the
            // app.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                return intent;
            System.out.println("  opens outside the app: " + intent);
        }
        return null;
    }

    /**
     * Drains the queue of services the app asked to start, creating each and running
     * onStartCommand with flags 0 and start id 1; every queued intent gets a newly built instance.
     */
    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("  service started: " + intent.getComponent().getClassName());
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Prints the view tree's texts, then renders the view at its laid-out size into an ARGB bitmap
     * and writes it as PNG.
     */
    private void capture(String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + (++screenCount) + ": " + name);
        for (String text : texts) System.out.println("  " + text);
        // A zero width means the view was never laid out. It is then measured at exactly 1080 px
        // wide and at most 1920 px high and laid out at that size, because a bitmap needs a
        // positive width.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // %02d pads the count to two digits, so file names sort in screen order up to 99.
        File file = new File(screens, String.format("%02d-%s.png", screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }

    /**
     * Depth-first in child order; a view that is not shown is skipped along with its whole
     * subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        // Subclasses such as Button are labelled with their own class name; a disabled view gets a
        // marker, e.g. [Button, disabled] Connect.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("[" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled") + "] "
                    + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled") + "] "
                    + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
