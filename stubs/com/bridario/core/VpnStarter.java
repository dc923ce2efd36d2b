// Stand-in for the VPN engine's starter: hands the profile to OpenVPNService in the start intent.
package com.bridario.core;

import android.content.Context;
import android.content.Intent;

import app.profile.VpnProfile;

public class VpnStarter {
    public static void start(Context context, VpnProfile profile) {
        context.startService(new Intent(context, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE, profile));
    }
}
