// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
// which no registry serves in the version the app uses: one delivered push message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    // Sender id, or "/topics/<topic>" for a topic message
    public String getFrom() {
        return from;
    }

    // The message's data pairs
    public Map<String, String> getData() {
        return data;
    }
}
