/*
 * Shows the JavaScript component registered as "Nordario" through React Native's default delegate.
 * Fabric rendering is on or off as DefaultNewArchitectureEntryPoint reports.
 */
package com.nordario;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

    /**
     * The name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "Nordario";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // getMainComponentName is reused here, so the delegate and the activity name the same
        // component.
        return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }
}
