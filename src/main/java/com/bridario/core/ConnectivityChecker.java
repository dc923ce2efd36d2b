package com.bridario.core;

import app.core.SysInfo;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ConnectivityChecker implements Runnable{
    /**
     * These settings are read from remote config once, when the checker is built, so later config
     * changes do not affect this instance.
     */
    private long packetSize  = FirebaseRemoteConfig.getInstance().getLong("ping_packet_size");
    private double interval  = FirebaseRemoteConfig.getInstance().getDouble("ping_interval");
    private long pingCount = FirebaseRemoteConfig.getInstance().getLong("pingCount");
    private String host = FirebaseRemoteConfig.getInstance().getString("ping_ip_address");
    private int lossThresholdPercent = (int)FirebaseRemoteConfig.getInstance().getLong("ping_packet_loss_threshold_percent");
    /**
     * run() never resets this, so once poor connectivity is seen, this instance keeps reporting
     * it.
     */
    private boolean poorConnectivity = false;
    private ConnectivityListener listener;


    ConnectivityChecker(ConnectivityListener listener){
        this.listener = listener;
    }
    @Override
    public void run() {
        // This stays 0 when ping gives no output, the output cannot be parsed, or an exception is
        // thrown; the listener is then told of the error before its 0% result.
        int packetLoss = 0;
        try {
                // perform a ping to the configured remote host
               String pingResult = SysInfo.execCommand(new String[]
                                              {
                                                      "/system/bin/ping",
                                                      "-c " + pingCount,
                                                      "-i " + interval,
                                                      "-s " + packetSize,
                                                      host
                               });
              // output should look like this
              // --- 1.1.1.1 ping statistics ---
              // 7 packets transmitted, 7 packets received, 0% packet loss
              // round-trip min/avg/max/stddev = 14.375/15.590/17.442/1.202 ms

               if(!pingResult.isEmpty()) {
                    // parse the ping command result (use regex to find the packet loss string)
                    Pattern regex = Pattern.compile("([0-9]+)% packet loss");
                    Matcher result = regex.matcher(pingResult);
                    if (result.find()) {
                        packetLoss = Integer.parseInt(result.group(1));
                        // Loss equal to the threshold already counts as poor.
                        if (packetLoss >= lossThresholdPercent) {
                            Log.d("ConnChecker", "Poor connectivity detected, packet loss = " + packetLoss + " percent");
                            poorConnectivity = true;
                        }
                    } else {
                        //notify the listener that the ping output could not be parsed
                        Log.e("ConnChecker", "run: could not find packet loss string in: " + pingResult);
                        this.listener.onError("ping output parse error! no packet loss found", true);
                    }
                } else {
                    this.listener.onError("ping gave no output", true);
                }
        } catch (Exception e) {
            Log.e("ConnChecker", "run: exception during connetion test!");
            e.printStackTrace();
            this.listener.onError("exception during connection test: " + e, true);
        }
        // This is reached after a parse error and after a caught exception too, so a set listener
        // gets one result per run.
        if(this.listener != null)
            this.listener.onPingResult(poorConnectivity, packetLoss);
    }

    public interface ConnectivityListener{
        void onPingResult(boolean poorConnectivity, int lossPercent);
        void onError(String errorMessage, boolean fatal);
    }
}
