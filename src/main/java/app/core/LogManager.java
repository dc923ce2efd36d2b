/*
 * Keeps a rolling set of daily text log files in the app's files/logs directory and packs them
 * into a zip for sharing. init creates the directory and prunes it once. writeLogNow then appends
 * logcat output read since the last saved timestamp, plus the tunnel log from ApiSettings, to a
 * file named for the current day. compressLogs builds logs.zip and hands a FileProvider URI to a
 * callback. Pruning removes the previous zip, then files older than a week, then the oldest files
 * until the directory is under 2 MiB, and the last-read logcat time is kept between runs in the
 * Config preferences.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A process-wide singleton reached through getInstance. init must succeed before writeLogNow does
 * anything, while compressLogs does not check it.
 */
public class LogManager {
    private static LogManager instance;

    /**
     * Size cap for the whole logs directory: 2 * 1024 * 1024 = 2,097,152 bytes, counting every
     * file and subdirectory in it.
     */
    private final long logFileMaxBytes = (2 * 1024 * 1024);
    /**
     * deleteOldLogs deletes any file whose last-modified time is more than seven days before now.
     */
    private final long logFileMaxAgeMillis = DateUtils.WEEK_IN_MILLIS;
    /**
     * Only a successful init sets this, and nothing resets it, so later init calls return true
     * without pruning again.
     */
    private boolean initialized = false;

    private LogManager(){}

    /**
     * The zip is removed first so its size is not counted against the cap. Age pruning runs before
     * the size check, so the size loop only has to trim files that are still within the week.
     */
    private void runCleanup(Context context) {
        deleteZipFile(context);

        deleteOldLogs(context);
        enforceSizeConstraint(context);
    }

    /**
     * Compares each file's lastModified with now minus one week: a file touched eight days ago
     * falls before the cutoff and is deleted, while one touched six days ago is kept. If the
     * directory can't be listed, the list is null and nothing happens.
     */
    private void deleteOldLogs(Context context){
        List<File> logFiles = listLogFiles(context);

        if (logFiles == null) return;

        Date today = new Date();
        Date oldestAllowed = new Date(today.getTime() - logFileMaxAgeMillis);

        for (File file: logFiles){
            Date logLastModified = new Date(file.lastModified());
            if (logLastModified.compareTo(oldestAllowed) < 0){
                // A failed delete is only logged, and the loop moves on to the next file.
                if (!file.delete()) Log.e("LogManager", "deleteOldLogs: error deleting file: " + file);
                else Log.d("LogManager", "deleteOldLogs: successfully deleted: " + file);
            }
        }
    }
    /**
     * Removes any earlier logs.zip, so both cleanup and compressLogs start without a stale
     * archive.
     */
    private void deleteZipFile(Context context){

        File logDir = new File(context.getFilesDir(), "/logs");
        File zipFile = new File(logDir, "logs.zip");
        if (zipFile.exists()){
            if (!zipFile.delete()) {
                Log.e("LogManager", "deleteZipFile: delete() failed!");
            }else{
                Log.d("LogManager", "deleteZipFile: success");
            }
        }
    }

    /**
     * Each call deletes one file, the oldest by modification time, and then recurses while the
     * directory total is still at or above the cap. For example, at 2.5 MiB made of 1 MiB files,
     * the oldest goes, 1.5 MiB remains and recursion stops. When a delete fails, recursion ends
     * there.
     */
    private void enforceSizeConstraint(Context context){
        File logDir = new File(context.getFilesDir(), "/logs");

        long currentDirSize = getDirSize(logDir);
        if (currentDirSize >= logFileMaxBytes){
            List<File> logFiles = sortByModified(listLogFiles(context));
            if (logFiles == null) return;
            // After the ascending sort, index 0 holds the file with the smallest lastModified.
            File oldestFile = logFiles.remove(0);
            if (!oldestFile.delete()) {
                Log.e("LogManager", "enforceSizeConstraint: Error Deleting File " + oldestFile);
            }else{
                Log.d("LogManager", "enforceSizeConstraint: deleted " + oldestFile);
                enforceSizeConstraint(context);
            }
        }
    }

    /**
     * Adds up file lengths, descending into subdirectories. A directory that can't be listed adds
     * 0.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isFile() ? file.length() : getDirSize(file);
            }
        }
        return size;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Runs logcat in dump mode (-d prints the buffer and exits) for all tags at Debug and above.
     * Lines matched by LogcatFilter are dropped and the rest are joined with newlines. With a
     * non-empty timestamp the command becomes logcat -d *:D -t <timestamp>, which limits output to
     * entries since that time. Any exception gives an empty string.
     */
    private String readLogcat(String timestamp){
            StringBuilder log = new StringBuilder();
            BufferedReader bufferedReader = null;
            LogcatFilter logcatFilter = new LogcatFilter();
            String[] defaultCmd = new String[]{"logcat", "-d", "*:D"};

            // An empty timestamp means none has been saved yet, so the whole buffer is dumped.
            if (!timestamp.isEmpty()){
                ArrayList<String> logCommand = new ArrayList<>(Arrays.asList(defaultCmd));
                logCommand.add("-t");
                logCommand.add(timestamp);
                defaultCmd = logCommand.toArray(new String[0]);
            }

            try {
                Process process = Runtime.getRuntime().exec(defaultCmd);
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line = "";

                while ((line = bufferedReader.readLine()) != null) {
                    if (logcatFilter.isFiltered(line)){
                        continue;
                    }
                    log.append(line);
                    log.append("\n");
                }
                bufferedReader.close();
                // The reader reached end of stream, so the dump is complete before the process is
                // destroyed.
                process.destroy();
                return log.toString();
            } catch (Exception e) {
                // ignored
            }
            return "";
        }

    /**
     * Returns every entry in the logs directory, including logs.zip and any subdirectories, as a
     * mutable list so callers can sort it and remove from it. Returns null when the directory
     * can't be listed.
     */
    private List<File> listLogFiles(Context context){
        File logDir = new File(context.getFilesDir(), "/logs");
        File[] logsArray = logDir.listFiles();
        if (logsArray != null) {
            return  new ArrayList<>(Arrays.asList(logsArray));
        }else{
            return null;
        }
    }
    /**
     * Builds a content URI through the FileProvider authority "<package>.provider". getUriForFile
     * throws unless that provider is declared with a path covering files/logs. Returns null when
     * logs.zip doesn't exist.
     */
    private Uri getZipUri(Context context){
            File logDir = new File(context.getFilesDir(), "/logs");

            File zipFile = new File(logDir, "logs.zip");

            if (zipFile.exists()) {
                return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".provider",
                        zipFile);
            }
            return null;
    }
    /**
     * Orders files by ascending lastModified and returns the sign of the difference. For example,
     * 1000 against 2000 gives -1, so the older file sorts first.
     */
    private static int compareByModified(File o1, File o2) {
        long a = o1.lastModified();
        long b = o2.lastModified();

        if (a - b > 0) return 1;
        else if (a-b == 0) return 0;
        else return -1;
    }

    /**
     * Returns the logcat time saved by the previous writeLogNow, or an empty string if none was
     * stored.
     */
    private String getLogTimestamp(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE);

        return  prefs.getString("log_timestamp", "");
    }

    /**
     * Sorts the given list in place and returns the same list.
     */
    private List<File> sortByModified(List<File> files){
        Collections.sort(files, (file1, file2) -> compareByModified(file1, file2));
        return files;
    }

    @SuppressLint("ApplySharedPref")
    private void saveLogTimestamp(Context context){
        SharedPreferences.Editor prefs_editor = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE).edit();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        Date date = new Date();
        String dateStr = dateFormat.format(date);
        prefs_editor.putString("log_timestamp",dateStr);
        prefs_editor.commit();
    }

    /**
     * Opens the file in append mode and creates it if absent, so repeated writes on the same day
     * build up in one file. The writer uses the platform default encoding, and an IOException is
     * logged, not thrown.
     */
    private void writeToFile(String log, Context context, String filename) {
        try {
            File logsDirectory = new File(context.getFilesDir(), "/logs");
            File logFile = new File(logsDirectory, filename);
            FileOutputStream outputStream = new FileOutputStream(logFile, true);
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                outputStreamWriter.write(log);
            }
        }
        catch (IOException e) {
            Log.e("LogManager", "File write failed: " + e.toString());
        }
    }

    /**
     * Writes each given file as a flat entry named by its base name, copying in 2048-byte chunks.
     * Closing the ZipOutputStream at the end of the try-with-resources finishes the archive.
     */
    public static void zipFiles(File[] files, File zipFileName) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)))) {
            byte data[] = new byte[2048];

            for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                try {
                    ZipEntry entry = new ZipEntry(file.getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    /**
     * Calls onStart, rebuilds logs.zip from the files in the logs directory, then calls onComplete
     * with the zip's content URI, or null if listing or zipping failed. Everything runs on the
     * caller's thread, and being synchronized with writeLogNow keeps a zip from being built while
     * a log is being appended.
     */
    public synchronized void compressLogs(Context context, CompressCallback callback){
        if (callback != null) callback.onStart();
        deleteZipFile(context);

        File logDir = new File(context.getFilesDir(), "/logs");

        Uri contentUri = null;
        // The listing is taken before logs.zip is created, so the new archive is not among its own
        // inputs.
        File[] files = logDir.listFiles();
        if (files != null) {
            File zipFile = new File(logDir, "logs.zip");
            try {
                zipFiles(files, zipFile);
                contentUri = getZipUri(context);
            } catch (IOException e) {
                Log.e("LogManager", "compressLogs: exception while compressing: ", e);
            }
        }

        if (callback != null) callback.onComplete(contentUri);
    }

    /**
     * Returns false only when the directory is missing and can't be created. Otherwise it prunes
     * once and marks the manager ready.
     */
    public boolean init(Context context){

        if (initialized){
            Log.d("LogManager", "init: init() already called");
            return true;
        }

        File internalLogsDir = new File(context.getFilesDir(), "/logs");
        if (!internalLogsDir.exists()){
           Log.d("LogManager", "init: Creating logs directory");
            if (!internalLogsDir.mkdirs()){
                Log.e("LogManager", "init: Error creating logs directory!");
                return false;
            }
        }
        //DO CLEANUP
        runCleanup(context);
        initialized = true;
        return true;
    }

    /**
     * Each call appends the logcat lines since the previous call, plus the tunnel log, to today's
     * file. The saved timestamp is replaced before logcat is read, so lines logged between those
     * two steps appear again in the next write rather than being lost.
     */
    public synchronized void writeLogNow(Context context, boolean doCleanup){
        if (!initialized){
            Log.e("LogManager", "writeLogNow: init() was not called!");
            return;
        }

        if (doCleanup){
            runCleanup(context);
        }

        try{
            String timestamp = getLogTimestamp(context);
            saveLogTimestamp(context);

            String log = readLogcat(timestamp) + "\n";
            String tunnelLog = ApiSettings.getLog();
            log += tunnelLog;
            // File names follow log-dd-MM-yyyy.txt, so every write on one day goes to the same
            // file and age and size pruning act per day.
            SimpleDateFormat fileNameDate = new SimpleDateFormat("dd-MM-yyyy");
            Date date = new Date();
            String filenameDateStr = fileNameDate.format(date);

            String filenameDateCleaned = filenameDateStr.replace(" ", "_");
            String filename = "log-" + filenameDateCleaned + ".txt";

            writeToFile(log, context, filename);
        } catch (Exception e){
            Log.e("LogManager", "writeLogNow: Exception while trying to write logs");
            e.printStackTrace();
            // Cleanup also runs after a failed write, which keeps the directory within the age and
            // size limits.
            runCleanup(context);
        }
    }

    /**
     * Both methods run synchronously on the thread that called compressLogs, and contentUri is
     * null when no archive was produced.
     */
    public interface CompressCallback{
        void onStart();
        void onComplete(Uri contentUri);
    }
    /**
     * Drops any logcat line that contains one of these substrings anywhere in it; matching is
     * case-sensitive.
     */
    private static class LogcatFilter {
        private final String filters[] = {
                "AudioCapabilities",
                "VideoCapabilities",
                "AwContents",
                "stretchFimgApi_v5",
                "GPUAUX",
                "ACodec",
                "setTypeface with style"
        };

        LogcatFilter(){}

        boolean isFiltered(String line){
            for (String filter :
                    filters) {
                if (line.contains(filter)){
                    return true;
                }
            }
            return false;
        }
    }
}
