package app.core;

/**
 * The main servers' base URLs, the remote config list v4_server0, v4_server1, ... in priority
 * order.
 */
public class MainServerManager {
    private static MainServerManager instance;

    public interface ServerCallback {
        void onResult(String url, int index);
    }

    public static MainServerManager getInstance() {
        if (instance == null)
            instance = new MainServerManager();
        return instance;
    }

    public int getServerCount() {
        return StringResources.getInstance().getStringList("v4_server").size();
    }

    // Empty when there is no server at that index.
    public String getMainServerUrl(int index) {
        return StringResources.getInstance().getString("v4_server" + index);
    }

    public void getMainServerUrl(int index, ServerCallback callback) {
        callback.onResult(getMainServerUrl(index), index);
    }
}
