/*
 * Hands every WebView file-chooser request to a FileChooserCallback, which gets the
 * filePathCallback for delivering the chosen Uris.
 */
package one.valdelin.sdk

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class FileChooserChromeClient(private val handler: FileChooserCallback) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        handler.showFileChooser(filePathCallback)
        // True tells WebView the chooser is being handled.
        return true
    }
}
