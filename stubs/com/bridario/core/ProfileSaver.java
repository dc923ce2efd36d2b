// Stand-in for the VPN engine's profile store: writes the profile's .ovpn text to the app's files
// dir as <key>.ovpn.
package com.bridario.core;

import android.content.Context;
import android.util.Log;

import app.profile.VpnProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ProfileSaver {
    public static void save(VpnProfile profile, Context context, String key) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), key + ".ovpn"))) {
            out.write(profile.config.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("ProfileSaver", "save: " + e);
        }
    }
}
