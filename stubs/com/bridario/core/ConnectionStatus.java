// Stand-in for the VPN engine's connection levels: the ones this engine stand-in reports.
package com.bridario.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
