package app.core;

/**
 * Where LogManager gets the tunnel log that it appends to the log file.
 */
class ApiSettings {

    // The process-wide download and proxy debug log that every FileDownloader appends to.
    static String getLog() {
        return FileDownloader.getLog();
    }
}
