// Stand-in for the VPN engine's profile: the .ovpn text it was read from and the parts this
// engine stand-in uses (the remote server and an optional http or socks proxy in front of it).
package app.profile;

import android.content.Context;

import com.bridario.R;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    public String name = "";
    public String profileCreator;
    public String config = "";
    public String remoteHost;
    public int remotePort;
    /** "http" or "socks"; null without a proxy. */
    public String proxyType;
    public String proxyHost;
    public int proxyPort;
    public String proxyUser = "";
    public String proxyPassword = "";

    public int checkError(Context context) {
        if (remoteHost == null || remotePort <= 0)
            return R.string.no_remote_defined;
        return R.string.no_error_found;
    }
}
