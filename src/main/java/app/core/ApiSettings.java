package app.core;

/**
 * Where LogManager gets the log it appends to the log file after logcat's.
 */
class ApiSettings {

    // The process-wide download and proxy debug log that every FileDownloader appends to.
    static String getLog() {
        return FileDownloader.getLog();
    }
}
