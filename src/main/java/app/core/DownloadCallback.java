/*
 * Runnable base for download completion handlers, holding the downloader they report on.
 */
package app.core;

public abstract class DownloadCallback implements Runnable {
    protected FileDownloader downloader;

    public DownloadCallback(FileDownloader downloader) {
        this.downloader = downloader;
    }
}
