package com.nordario

import android.app.Activity
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.valdelin.ValdelinSdkModule
import com.valdelin.ValdelinSdkPackage
import one.valdelin.sdk.SdkRun
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Plays React Native for the app's module: a React context whose current activity is set and
 * whose JS side records the events it hears; the module comes from the app's package.
 */
class ReactRun {
    val current: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val heard = mutableListOf<String>()

    val context = object : ReactApplicationContext(current.application) {
        // Each JS call is recorded as name plus args, e.g. "emit[valdelinApiCall, Hello World]";
        // it returns null because these calls return nothing.
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                heard += "${method.name}${args?.toList() ?: ""}"
                null
            } as T
    }

    init {
        // Makes current the context's current activity, which invokeValdelin starts from.
        context.onHostResume(current)
    }

    /**
     * single() throws unless the package creates exactly one native module.
     */
    val module = ValdelinSdkPackage().createNativeModules(context).single() as ValdelinSdkModule

    /** Android's part: launches the activity that the SDK started. */
    fun launchStarted(): SdkRun = SdkRun(shadowOf(current).nextStartedActivity)
}
