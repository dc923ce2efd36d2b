/*
 * Robolectric tests for the bug report screen, the feedback dialog and its report flow,
 * LogManager's writing, zipping and cleanup, and CrashHandler. LogManager, FileProvider and
 * CrashHandler each keep state across tests, so setup makes the logs directory and clears
 * FileProvider's cache, and teardown puts back the default handler and CrashHandler's instance
 * field. The report flow runs in the background, so those tests poll with waitFor until a dialog
 * or a started activity appears.
 */
package app.feedback;

import static com.bridario.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bridario.R;
import com.bridario.activities.BugReportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import app.core.CrashHandler;
import app.core.FeedbackSender;
import app.core.FileDownloader;
import app.core.LogManager;

/** The bug report screen, the feedback dialog, LogManager and CrashHandler. */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndLogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory LogManager writes to, inside this test's files directory.
     */
    private final File logs = new File(app.getFilesDir(), "logs");
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Exceptions reaching the recording handler, that is, those CrashHandler passes on.
     */
    private final List<Throwable> handedOn = new ArrayList<>();
    /**
     * Read when the test object is built, before any test replaces it.
     */
    private final Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Set only by crashHandler(), so teardown writes the instance field back only when a test
     * replaced it.
     */
    private Field crashHandlerInstance;

    @Before
    public void logsDir() throws Exception {
        // LogManager is one per process: init makes the logs directory on its first call only,
        // and each test has a fresh files directory.
        logs.mkdirs();
        // So does FileProvider keep each authority's roots, under the first test's files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Emptying the cache makes the next lookup build its roots from the current files
        // directory, so content URIs resolve to this test's files.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restoreCrashHandler() throws Exception {
        // Puts back the CrashHandler the Application installed.
        Thread.setDefaultUncaughtExceptionHandler(installed);
        // Puts the installed handler back into CrashHandler's instance field.
        if (crashHandlerInstance != null) crashHandlerInstance.set(null, installed);
    }

    private FeedbackDialog feedbackDialog() {
        FeedbackDialog dialog = new FeedbackDialog(activity, activity);
        dialog.show();
        return dialog;
    }

    /** The text field the feedback request puts in its AlertDialog's custom panel. */
    private static EditText feedbackField(AlertDialog ask) {
        // The feedback field is the first child of the AlertDialog's custom panel.
        return (EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private File logFile(String name, int bytes, long modified) throws Exception {
        File file = new File(logs, name);
        // Writes the given number of zero bytes and sets the modified time, giving the cleanup
        // test exact sizes and ages.
        Files.write(file.toPath(), new byte[bytes]);
        // setLastModified can fail, and the cleanup tests depend on these ages.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /** A fresh CrashHandler over a recording handler (the installed one keeps its first Application). */
    private CrashHandler crashHandler() throws Exception {
        crashHandlerInstance = CrashHandler.class.getDeclaredField("instance");
        crashHandlerInstance.setAccessible(true);
        // Clears the singleton so getInstance builds a new CrashHandler with this test's
        // application.
        crashHandlerInstance.set(null, null);
        // The new CrashHandler passes crashes on to this recording handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        return CrashHandler.getInstance(app);
    }

    @Test
    public void bugReportCopiesTheTextStartsTheSupportEmailAndCloses() {
        BugReportActivity screen = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        assertEquals("Last configuration update: Never",
                ((TextView) screen.findViewById(R.id.txtLastUpdate)).getText().toString());
        Button copy = screen.findViewById(R.id.buttonCopy);
        // Copy starts disabled and becomes enabled once the log field holds text.
        assertFalse(copy.isEnabled());

        ((EditText) screen.findViewById(R.id.txtLog)).setText("The server list stays empty");
        assertTrue(copy.isEnabled());
        copy.performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the typed text.
        assertEquals("The server list stays empty", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // After starting the e-mail, the screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateFallsBackToTheWebStoreAndSkipCloses() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bridario"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store link resolves, to a fake browser; with checkActivities(true),
        // starting an intent that nothing resolves throws, so the rate button has to fall back to
        // this link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);

        FeedbackDialog rate = feedbackDialog();
        rate.findViewById(R.id.button_rate).performClick();
        // The started intent carries the web store URL, and the dialog has closed.
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertFalse(rate.isShowing());

        FeedbackDialog skip = feedbackDialog();
        skip.findViewById(R.id.txtSkipFeedback).performClick();
        assertFalse(skip.isShowing());
    }

    @Test
    public void reportWritesTheLogsAsksForFeedbackAndMailsTheZip() throws Exception {
        feedbackDialog().findViewById(R.id.button_report_issue).performClick();
        // The report writes the log in the background; waitFor polls until the feedback request
        // dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // By then a log file whose name starts with "log-" exists.
        assertTrue(logs.list()[0].startsWith("log-"));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String feedback = "Connecting fails each time after the phone sleeps.";  // 50 characters
        feedbackField(ask).setText(feedback);
        // 50 characters meets the minimum, so OK goes on to zip the logs and start the mail.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The zip is shared as a FileProvider content URI under the logs path.
        assertEquals(Uri.parse("content://com.bridario.provider/logs/logs.zip"), email.getParcelableExtra(Intent.EXTRA_STREAM));
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text holds the package name and version lines and the user's message.
        assertTrue(report, report.contains("Package Name: com.bridario\nApp Version: 1.0\n")
                && report.contains("User Message: " + feedback + "\n"));
    }

    @Test
    public void feedbackShorterThan50CharactersIsRefused() {
        FeedbackSender.getInstance().showFeedbackDialog(activity, "support@feedback.example", "App feedback", activity, "");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // 49 characters, one short of 50: the toast asks for 1 more and the dialog stays open.
        feedbackField(ask).setText("Connecting fails each time after the phone sleeps");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter 1 more"));
        assertTrue(ask.isShowing());
    }

    @Test
    public void logManagerWritesTheLogWithTheTunnelLogAndZipsIt() throws Exception {
        new FileDownloader("http://127.0.0.1/", null).setCallback(null, null);  // a tunnel-log line
        LogManager logManager = LogManager.getInstance();
        logManager.init(app);
        logManager.writeLogNow(app, false);
        File log = logs.listFiles()[0];
        // The written log includes the tunnel-log line, found by its setCallbackParams text.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("setCallbackParams"));

        Uri[] zip = new Uri[1];
        logManager.compressLogs(app, new LogManager.CompressCallback() {
            public void onStart() { }
            public void onComplete(Uri contentUri) { zip[0] = contentUri; }
        });
        // The URI is read right after compressLogs returns, so here the callback has already run.
        assertEquals("content://com.bridario.provider/logs/logs.zip", zip[0].toString());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(logs, "logs.zip")))) {
            // The zip's first entry is the log file written above.
            assertEquals(log.getName(), in.getNextEntry().getName());
        }
    }

    @Test
    public void cleanupDropsLogsOverAWeekOldThenTheOldestUntilUnder2MB() throws Exception {
        long now = System.currentTimeMillis(), hour = DateUtils.HOUR_IN_MILLIS;
        // Both files are 10 bytes; at 8 and 6 days old, only the one over a week is removed.
        File weekOld = logFile("week-old.txt", 10, now - 8 * 24 * hour);
        File sixDays = logFile("six-days.txt", 10, now - 6 * 24 * hour);
        LogManager.getInstance().init(app);
        LogManager.getInstance().writeLogNow(app, true);
        assertFalse(weekOld.exists());
        assertTrue(sixDays.exists());

        // 1536 KB plus 600 KB is 2136 KB, over the 2048 KB limit; removing the six-day file, the
        // oldest, is not enough, so older.txt goes next, leaving newer.txt and the fresh logs.
        File older = logFile("older.txt", 1536 * 1024, now - 2 * hour);
        File newer = logFile("newer.txt", 600 * 1024, now - hour);
        LogManager.getInstance().writeLogNow(app, true);
        assertFalse(sixDays.exists());
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void crashHandlerIsInstalledRecordsACrashAndHandsItOn() throws Exception {
        // The Application installed a CrashHandler as the default handler before any test replaced
        // it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        IllegalStateException cause = new IllegalStateException("no profile");
        RuntimeException crash = new RuntimeException(cause);
        crashHandler().uncaughtException(Thread.currentThread(), crash);

        // The stored crash subject is the top stack frame of the cause, not of the wrapping
        // exception.
        assertEquals(cause.getStackTrace()[0].toString(), app.getSharedPreferences("stats", Context.MODE_PRIVATE).getString("crashSubject", null));
        // The crash is then passed on unchanged to the previous handler.
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void crashHandlerSwallowsTheAdCrashesItNames() throws Exception {
        CrashHandler handler = crashHandler();
        // A wrapped SQLiteException about ads.db and an NPE whose message names the ads package
        // are both swallowed: nothing is passed on and no subject is stored.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("wrapped",
                new SQLiteException("unable to open /data/data/com.bridario/databases/ads.db")));
        handler.uncaughtException(Thread.currentThread(), new NullPointerException(
                "java.lang.NullPointerException: at com.google.android.gms.internal.ads.zzb"));

        assertTrue(handedOn.isEmpty());
        assertNull(app.getSharedPreferences("stats", Context.MODE_PRIVATE).getString("crashSubject", null));
    }
}
