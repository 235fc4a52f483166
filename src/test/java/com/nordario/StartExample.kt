package com.nordario

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.config.ConfigServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The start, as README shows it: React Native's part (ReactRun: a React context with a current
 * activity, the module from the app's package) calls invokeValdelin; Android's part launches the
 * activity that the SDK started, whose config step fetches from the config stand-in that the pom's
 * valdelin.config.url points at. Run: mvn -B -q test -Dtest=StartExample [-Ddeeplink=...]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install() // the device's keystore, which Robolectric lacks
        // Port 8090 must match valdelin.config.url in the pom, or the config step fetches nowhere.
        val config = ConfigServer(8090).start() // the SDK's config server
        try {
            val react = ReactRun()

            // With no -Ddeeplink the property is null, the same as no deep link.
            react.module.invokeValdelin(System.getProperty("deeplink"))

            val run = react.launchStarted().awaitWebApp()
            println("WebView loaded: ${run.loadedUrl}")
            // These !! fail the run if the page shows no retry button.
            val retry = run.fragment!!.retryButton!!
            println("Retry button: background %s, text %s".format(hex(retry.backgroundTintList!!.defaultColor), hex(retry.currentTextColor)))
            run.events.forEach { println("Published: $it") }
            react.heard.forEach { println("JS heard: $it") }
        } finally {
            // Stopped in finally, so a failed start still frees port 8090 for the next run.
            config.stop()
        }
    }

    /**
     * Drops the alpha byte: 0xFF1A73E8 prints as "#1A73E8".
     */
    private fun hex(color: Int) = "#%06X".format(color and 0xFFFFFF)
}
