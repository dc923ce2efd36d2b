/*
 * Receives the URL and error message of each failed download attempt.
 */
package app.core;

public interface DownloadFailureListener {
    void onFailure(String url, String message);
}
