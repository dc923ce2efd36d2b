/*
 * Download callback that passes the downloaded data to MainFragment.onConfigDownloaded. With it
 * goes the first connect type for the user's country code.
 */
package com.bridario.fragments;

import app.core.DownloadCallback;
import app.core.FileDownloader;
import app.core.StringResources;
import app.core.SysInfo;

class ProbeResultTask extends DownloadCallback {
    final ProbeStarter starter;

    public ProbeResultTask(ProbeStarter starter, FileDownloader fd) {
        super(fd);
        this.starter = starter;
    }

    @Override
    public void run() {
        starter.collector.fragment.onConfigDownloaded(downloader.getData(), StringResources.getInstance().getFirstConnectType(SysInfo.getUserCountryCode(starter.collector.fragment.appContext)));
    }
}
