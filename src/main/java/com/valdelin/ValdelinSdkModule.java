/*
 * Exposes the SDK to JavaScript as a React Native module. invokeValdelin builds an SDK instance
 * for the current activity, with a PartnerInitCustomerImpl wired to the device event emitter. It
 * starts that instance from a deep link when a URL is given and without one otherwise. JavaScript
 * answers the resulting "valdelinApiCall" event by calling success or failure, which pass a
 * response to the callback stored in Holder.
 */
package com.valdelin;

import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Objects;

import javax.annotation.Nullable;

import one.valdelin.sdk.FailureCustomerInitiationResponse;
import one.valdelin.sdk.SuccessCustomerInitiationResponse;
import one.valdelin.sdk.ValdelinSdk;
import one.valdelin.sdk.ValdelinSdkKt;

public class ValdelinSdkModule extends ReactContextBaseJavaModule {
    public ValdelinSdkModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ValdelinSdkModule";
    }
    @ReactMethod
    public void invokeValdelin(@Nullable String url) {
        Log.d("Received URL:", String.valueOf(url));
        // Null and empty URLs both take the plain initializeSdk path, so Uri.parse only ever sees
        // a non-empty string.
        if(url != null && !url.isEmpty()) {
            ValdelinSdk sdk = new ValdelinSdk.Builder(getCurrentActivity(),"INCR",
                    new PartnerInitCustomerImpl(getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class))).setDeviceLockedEnabled(false).build();
            sdk.initializeSdkViaDeepLink(Uri.parse(url));
        } else {
            ValdelinSdk sdk = new ValdelinSdk.Builder(getCurrentActivity(),"INCR",
                    new PartnerInitCustomerImpl(getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class))).setDeviceLockedEnabled(false).build();
            sdk.initializeSdk();
        }
    }

    @ReactMethod
    public void success(String ici, String gst) {
        Log.d("ValdelinSdkModule","success called\nICI:" + ici +"\nGST:" + gst);
        // Reads the callback that initiateCustomer stored, so this only has a target after the SDK
        // has requested initiation.
        Holder.getInstance().getValdelinCallback().invoke(new SuccessCustomerInitiationResponse(ici, gst));
    }

    @ReactMethod
    public void failure(String reason) {
        Log.d("ValdelinSdkModule","failure called");
        // The reason string is not passed on; the SDK always receives the single shared failure
        // instance.
        Holder.getInstance().getValdelinCallback().invoke(FailureCustomerInitiationResponse.INSTANCE);
    }

    @ReactMethod
    public void valdelinLogout() {
        Log.d("ValdelinSdkModule","valdelinLogout called");
        // requireNonNull throws when no activity is attached to the React context.
        ValdelinSdkKt.valdelinSdkLogout(Objects.requireNonNull(getCurrentActivity()).getApplication().getApplicationContext());
    }

    @ReactMethod
    public void getAaid(Promise promise) {
        // getAdvertisingIdInfo blocks, so it runs on a new thread, and the promise is settled from
        // there with the id or the exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getReactApplicationContext());
                    promise.resolve(adInfo.getId());
                } catch (Exception e) {
                    promise.reject(e);
                }
            }
        }).start();
    }

}
