package app.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs downloads in the background and keeps each under an id, so a later screen can take over a
 * download started earlier.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final Map<Long, FileDownloader> downloads = new HashMap<>();
    private long nextId = 1;

    public static DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();
        return instance;
    }

    public synchronized long startDownload(String url, DownloadFailureListener listener, List<ProxyServer> proxies) {
        FileDownloader downloader = new FileDownloader(url, listener);
        downloader.addProxies(proxies);
        long id = nextId++;
        downloads.put(id, downloader);
        new Thread(downloader).start();
        return id;
    }

    // Null for an unknown id.
    public synchronized FileDownloader getDownload(long id) {
        return downloads.get(id);
    }
}
