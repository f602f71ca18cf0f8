/* Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload is the bundle's string extras. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    // Every string extra is kept, whereas Firebase leaves reserved keys such as
                    // from out of getData.
                    map.put(key, (String) value);
                }
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
