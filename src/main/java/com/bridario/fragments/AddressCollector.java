/*
 * Gathers server addresses that MainServerManager reports one callback at a time into a shared,
 * presized list. When the last one arrives, it hands the list to the fragment on the UI thread.
 * pendingCount starts at ipCount, and each callback decrements it while holding the list's lock.
 * The callback that brings it to zero posts an AddressUpdateTask. A non-empty answer gets the
 * remote-config path suffix appended and is stored at a slot shifted by
 * fragment.downloadRetryCount.
 */
package com.bridario.fragments;

import app.core.MainServerManager;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

class AddressCollector implements MainServerManager.ServerCallback {
    final MainFragment fragment;
    final int ipCount;
    final List addresses;
    final View view;
    /**
     * Guarded by the lock on addresses; copying it into a local inside the lock means only one
     * callback can see zero.
     */
    private int pendingCount;

    AddressCollector(MainFragment fragment, int ipCount, List addresses, View view) {
        this.fragment = fragment;
        this.ipCount = ipCount;
        this.addresses = addresses;
        this.view = view;
        this.pendingCount = ipCount;
    }

    @Override
    public void onResult(String sAddress, int priorityIndex) {
        int left;
        synchronized (addresses) {
            left = --pendingCount;
            if (!sAddress.isEmpty()) {
                // Slot is shifted by the retry count: priorityIndex 3 with downloadRetryCount 1
                // fills slot 2.
                int addIndex = priorityIndex - fragment.downloadRetryCount;
                // set replaces an existing entry, so the list must already be filled to size; an
                // index outside it is only logged and the answer is dropped.
                if (addIndex >= 0 && addIndex < addresses.size()) {
                    addresses.set(addIndex,
                            sAddress + FirebaseRemoteConfig.getInstance().getString("url_path_proxy_v3"));
                } else {
                    Log.e("MainFrgmnt", "onAddressReady: addIndex is out of bounds!! sAddress: " + sAddress
                            + " priorityIndex: " + priorityIndex + " startServerIndex: " + fragment.downloadRetryCount
                            + " numOfIps: " + ipCount);
                }
            }
        }
        // all addresses answered: continue on the UI thread
        if (left == 0) {
            Activity activity = fragment.getActivity();
            // With a detached fragment there is no activity, so no update is posted.
            if (activity != null) activity.runOnUiThread(new AddressUpdateTask(this));
        }
    }
}
