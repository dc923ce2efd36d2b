/*
 * Merges downloads by URL: fetch adds the callback to the URL's pending list and starts a
 * FetchTask only when the list is new. When the task finishes, every queued callback gets the same
 * FetchResult and the entry is removed, so a later fetch downloads again and nothing is cached.
 */
package app.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches resources. Parallel requests for the same URL share one download,
 * and every waiting callback gets its result.
 */
public class ResourceLoader {
  private final Map<String, List<Callback>> pending = new HashMap<String, List<Callback>>();

  public static final class FetchResult {
    private final byte[] data;
    private final Throwable error;

    public FetchResult(byte[] data, Throwable error) {
      this.data = data;
      this.error = error;
    }

    public byte[] getData() {
      return data;
    }
  }

  private static final class FetchTask extends BackgroundTask {
    private final ResourceLoader loader;
    private final String url;

    public FetchTask(ResourceLoader loader, String url) {
      this.loader = loader;
      this.url = url;
    }

    /**
     * An HTTP 404 becomes a result with an IOException and no data; other status codes return the
     * body with no error, and any thrown exception is carried as the error instead of escaping.
     */
    private FetchResult download() {
      loader.getClass();
      try {
        HttpClientFactory.Response response = HttpClientFactory.getClient().execute(url);
        if (response.getStatusCode() == 404) {
          return new FetchResult(null, new IOException("Http 404"));
        }
        return new FetchResult(response.getBody(), null);
      } catch (Throwable e) {
        return new FetchResult(null, e);
      }
    }

    @Override
    protected Object doInBackground() {
      return download();
    }

    @Override
    protected void onPostExecute(Object result) {
      FetchResult fr = (FetchResult) result;
      // Callbacks run while the pending lock is held, so a fetch from another thread waits until
      // all have been notified and then starts a new download.
      synchronized (loader.pending) {
        List<Callback> callbacks = loader.pending.get(url);
        if (callbacks != null) {
          for (Callback c : callbacks) {
            c.onResult(fr);
          }
        }
        loader.pending.remove(url);
      }
    }
  }

  public final void fetch(String url, Callback callback) {
    boolean pendingDownload;
    synchronized (pending) {
      List<Callback> callbacks = pending.get(url);
      if (callbacks != null) {
        callbacks.add(callback);
        pendingDownload = true;
      } else {
        callbacks = new ArrayList<Callback>();
        callbacks.add(callback);
        pending.put(url, callbacks);
        pendingDownload = false;
      }
      if (!pendingDownload) {
        new FetchTask(this, url).execute(new Void[]{null});
      }
    }
  }
}
