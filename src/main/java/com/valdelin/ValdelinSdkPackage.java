/*
 * Gives React Native one ValdelinSdkModule for each React context and no view managers. The SDK
 * therefore reaches JavaScript as a module only, with no native UI components.
 */
package com.valdelin;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ValdelinSdkModule with React Native.
 */
public class ValdelinSdkPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new module on each call, bound to the context passed in; singletonList cannot be
        // changed.
        return Collections.singletonList(new ValdelinSdkModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
