package com.appbrain.core;

import app.support.PackageHelper;

final class RemoveKeyTask implements Runnable {

  private final String key;

  RemoveKeyTask(String key) {
    this.key = key;
  }

  @Override
  public final void run() {
    // Despite the class name, running this task launches the app for the key.
    PackageHelper.launchApp(key);
  }
}
