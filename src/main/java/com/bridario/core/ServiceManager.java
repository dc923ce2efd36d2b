package com.bridario.core;

import android.content.Context;

/**
 * Holds the process-wide context for the VPN services.
 */
public class ServiceManager {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }
}
