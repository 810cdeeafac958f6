// Stand-in for Firebase Messaging's RemoteMessage (not served by the registries here): a push
// message's data, key to value. A test builds one with new RemoteMessage(data) and hands it to the
// app's messaging service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Google's public constructor takes a Bundle, not a Map.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
