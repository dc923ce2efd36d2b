package com.bridario.activities;

import android.content.Intent;

import com.bridario.core.ConnectionStatus;
import com.bridario.core.LogSystem;

/**
 * Once the VPN reports connected while the splash screen is up, it goes to the connected screen.
 */
class ConnectionStatusListener implements LogSystem.StateListener {
    private final SplashScreenActivity activity;

    ConnectionStatusListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        if (level == ConnectionStatus.LEVEL_CONNECTED)
            activity.runOnUiThread(() -> activity.navigateTo(ConnectedActivity.class));
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
}
