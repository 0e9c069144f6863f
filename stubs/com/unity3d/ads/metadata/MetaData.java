// Stand-in for Unity Ads' metadata (a mediation network, which can't be had here): what is set waits for
// commit; what is committed is kept for the app, where a test can read it.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        pending.put(key, value);
        return true;
    }

    public void commit() {
        committed.putAll(pending);
        pending.clear();
    }

    public static Object getCommitted(String key) {
        return committed.get(key);
    }
}
