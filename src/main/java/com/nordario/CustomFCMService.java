/*
 * Passes each push message and new token to Airship's Firebase integration, then to the React
 * Native Firebase messaging handler.
 */
package com.nordario;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;

import java.util.concurrent.Future;

public class CustomFCMService extends ReactNativeFirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Future<Void> future = AirshipFirebaseIntegration.processMessage(getApplicationContext(), message);
        super.onMessageReceived(message);
        // Waits for Airship's processing, which started before the superclass handler so both can
        // run together; a failure is only logged, not rethrown.
        try {
            future.get();
        } catch (Exception e) {
            Log.e("CustomFcmService", "Error waiting for Airship message processing", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        AirshipFirebaseIntegration.processNewToken(getApplicationContext(), token);
        super.onNewToken(token);
    }
}
