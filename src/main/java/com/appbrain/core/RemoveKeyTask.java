package com.appbrain.core;

import app.support.PackageHelper;

final class RemoveKeyTask implements Runnable {

  private final String packageName;

  RemoveKeyTask(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public final void run() {
    // Despite the class name, running this task launches the app for the package.
    PackageHelper.launchApp(packageName);
  }
}
