/*
 * Sets up the process-wide React Native host: the native packages JavaScript can call, and
 * BuildConfig's choices for developer support, the new architecture and Hermes. onCreate
 * initialises SoLoader, loads the new-architecture entry point only when BuildConfig enables it,
 * then passes the host's instance manager to ReactNativeFlipper.
 */
package com.nordario;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.valdelin.ValdelinSdkPackage;

import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built together with the application, so getReactNativeHost hands out this one host on every
     * call.
     */
    private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // ValdelinSdkPackage is what puts ValdelinSdkModule within JavaScript's reach.
            return Arrays.asList(
                    new MainReactPackage(),
                    new ReactNativeFirebaseAppPackage(),
                    new ReactNativeFirebaseMessagingPackage(),
                    new ValdelinSdkPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return BuildConfig.IS_HERMES_ENABLED;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes before the entry-point load below, which loads native libraries through SoLoader.
        SoLoader.init(this, false);
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            DefaultNewArchitectureEntryPoint.load();
        }
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
