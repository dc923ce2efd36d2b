package com.bridario.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Reached after a disconnect without connected-ads: goes on to the splash screen, which shows
 * its disconnected page for the extra "disconnected", and finishes.
 */
public class DisconnectShowAdActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashScreenActivity.class).putExtra("disconnected", true));
        finish();
    }
}
