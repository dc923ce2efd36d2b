/*
 * Gathers download URLs for the config file: each MainServerManager callback decrements a pending
 * count under the urls lock. It stores a non-empty address plus "/" and path at its priority slot,
 * shifted by the fragment's retry count. The callback that brings the count to zero posts a
 * ProbeStarter to the UI thread.
 */
package com.bridario.fragments;

import app.core.MainServerManager;

import java.util.List;

class PathCollector implements MainServerManager.ServerCallback {
    final MainFragment fragment;
    final List urls;
    final String path;
    private int pendingCount;

    PathCollector(MainFragment fragment, List urls, String path) {
        this.fragment = fragment;
        this.urls = urls;
        this.path = path;
        // With 5 servers and a retry count of 2, three answers are awaited.
        this.pendingCount = MainServerManager.getInstance().getServerCount() - fragment.downloadRetryCount;
    }

    @Override
    public void onResult(String sAddress, int priorityIndex) {
        int left;
        synchronized (urls) {
            left = --pendingCount;
            if (!sAddress.isEmpty()) {
                // Empty answers still count but fill no slot.
                urls.set(priorityIndex - fragment.downloadRetryCount, sAddress + "/" + path);
            }
        }
        // all addresses answered: start the download on the UI thread
        if (left == 0) {
            fragment.getActivity().runOnUiThread(new ProbeStarter(this));
        }
    }
}
