// Stand-in for Firebase Messaging's FirebaseMessaging (not served by the registries here): no push
// service behind it. getToken() gives a token made once per process (a random UUID), as a Task
// that is already done; the token is not stored, so a new process gets a new one, and nothing calls
// FirebaseMessagingService.onNewToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
