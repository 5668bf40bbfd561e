/*
 * Keeps one process-wide holder for a FirebaseRemoteConfig, which getInstance creates lazily.
 * getConfig returns null until some caller has passed a config to setConfig.
 */
package com.aldedex.gps.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigs {
    private static RemoteConfigs remoteConfigs;
    private FirebaseRemoteConfig config;

    public FirebaseRemoteConfig getConfig() {
        return config;
    }

    public void setConfig(FirebaseRemoteConfig config) {
        this.config = config;
    }

    public static RemoteConfigs getInstance() {
        if (remoteConfigs == null) {
            remoteConfigs = new RemoteConfigs();
        }
        return remoteConfigs;
    }
}
