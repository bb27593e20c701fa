/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, with just the members the app calls.
 * The real one gets its token from Google Play services and Google's servers, which no machine
 * here has. This one issues a random token for the app instance, the same for the whole run.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
