// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (no server here): keeps its defaults, fetches fail.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> map) {
        defaults.clear();
        for (Map.Entry<String, Object> e : map.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(defaults.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    public Task<Void> fetch() {
        return fetch(43200L);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new IOException("remote config: no server here"));
    }

    /** Nothing is ever fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }
}
