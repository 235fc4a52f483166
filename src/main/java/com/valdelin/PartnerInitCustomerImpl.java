/*
 * Hands the SDK's customer-initiation request over to JavaScript. initiateCustomer stores the
 * SDK's response callback in the Holder singleton, then waits one second on the main thread and
 * emits a "valdelinApiCall" event through the React Native device event emitter.
 * ValdelinSdkModule.success or failure later invokes the stored callback, so a second
 * initiateCustomer call before JS answers replaces the first callback.
 */
package com.valdelin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import one.valdelin.sdk.CustomerInitiationResponse;
import one.valdelin.sdk.IValdelinInitiateCustomer;

public class PartnerInitCustomerImpl implements IValdelinInitiateCustomer {
    DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter;
    PartnerInitCustomerImpl(DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter) {
        this.deviceEventEmitter = deviceEventEmitter;
    }
    @Override
    public void initiateCustomer(Function1<? super CustomerInitiationResponse, Unit> responseCallback) {
        
        // The callback is stored before the event is scheduled, so it is already in place when
        // JavaScript answers.
        Holder.getInstance().setValdelinCallback(responseCallback);
        Log.d("PartnerInitCustomerImpl","initiateCustomer called");
        // Let the JS side perform the customer initiation; it answers via success/failure
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
              // The JS listener for "valdelinApiCall" is expected to answer by calling success or
              // failure on ValdelinSdkModule.
              deviceEventEmitter.emit("valdelinApiCall", "Hello World");
              } catch (Exception e) {
                Log.e("PartnerInitCustomerImpl", "Caught Exception: " + e.getMessage());
              }
            }
          }, 1000);
    }
}
