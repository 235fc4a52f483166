/*
 * Stand-in for the Airship push SDK's Firebase bridge, which no registry here serves. It takes the
 * message or token on a background thread and logs it under the tag "Airship"; it reaches no
 * Airship service.
 */
package com.urbanairship.push.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AirshipFirebaseIntegration {

    private static final String TAG = "Airship";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AirshipFirebaseIntegration() {}

    public static Future<Void> processMessage(Context context, RemoteMessage message) {
        return EXECUTOR.submit(() -> {
            Log.i(TAG, "push message " + message.getMessageId() + " " + message.getData());
            return null;
        });
    }

    public static void processNewToken(Context context, String token) {
        Log.i(TAG, "push token " + token);
    }
}
