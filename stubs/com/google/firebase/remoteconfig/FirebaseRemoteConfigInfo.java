// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo: the state of the last
// fetch.
package com.google.firebase.remoteconfig;

/**
 * Keeps the status only, while the library also reports fetch time.
 */
public class FirebaseRemoteConfigInfo {

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        this.lastFetchStatus = lastFetchStatus;
    }

    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
