package com.nordario

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The start, as README shows it: React Native's part (ReactRun: a React context with a current
 * activity, the module from the app's package) calls invokeValdelin; Android's part launches the
 * activity that the SDK started. Run: mvn -B -q test -Dtest=StartExample [-Ddeeplink=...]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install() // the device's keystore, which Robolectric lacks
        val react = ReactRun()

        react.module.invokeValdelin(System.getProperty("deeplink"))

        val run = react.launchStarted().awaitWebApp()
        println("WebView loaded: ${run.loadedUrl}")
        run.events.forEach { println("Published: $it") }
        react.heard.forEach { println("JS heard: $it") }
    }
}
