// Stand-in for the VPN engine's API service: answers the connection start time, the server country
// code (the profile tag the main screen gives ProxyRotator) and disconnect.
package com.bridario.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridario.core.OpenVPNService;
import com.bridario.core.ProxyRotator;

public class ExternalOpenVPNService extends Service {
    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public long getConnectionStartTime_APIService() {
            return OpenVPNService.getConnectionStartTime();
        }

        @Override
        public String getVpnServerCountryCode_APIService() {
            return ProxyRotator.getInstance().getProfileTag();
        }

        @Override
        public void disconnect() {
            OpenVPNService.disconnect();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
