/*
 * Contract for opening a file picker, given the WebView callback that takes the chosen URIs.
 */
package one.valdelin.sdk

import android.net.Uri
import android.webkit.ValueCallback

internal interface FileChooserCallback {
    fun showFileChooser(filePathCallback: ValueCallback<Array<Uri>>)
}
