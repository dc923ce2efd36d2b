/*
 * Runs on the UI thread once PathCollector holds every URL. It builds a FileDownloader over them,
 * logs failures under "config" and registers a ProbeResultTask as the callback. It then adds any
 * proxies and starts the download on a new thread.
 */
package com.bridario.fragments;

import app.core.DownloadFailLogger;
import app.core.FileDownloader;
import app.core.FlagConfig;
import app.core.ProxyServer;
import app.core.SysInfo;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

class ProbeStarter implements Runnable {
    final PathCollector collector;

    ProbeStarter(PathCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        PathCollector c = collector;
        FileDownloader fd = new FileDownloader(c.urls, new DownloadFailLogger("config", c.fragment.getActivity().getApplicationContext()));
        fd.setCallback(new ProbeResultTask(this, fd), (AppCompatActivity) c.fragment.getActivity());
        List<ProxyServer> proxies = new ArrayList<>();
        // The flag is read for the user's country and defaults to false; when off, an empty proxy
        // list is passed.
        if (FlagConfig.getInstance().getFlag("use_proxy_for_downloads", false, SysInfo.getUserCountryCode(c.fragment.appContext))) {
            proxies = FileDownloader.ProxyRegistry.getInstance().getProxies();
        }
        fd.addProxies(proxies);
        new Thread(fd).start();
    }
}
