/*
 * Answers a WebView file-chooser request by saving its callback on the host fragment and then
 * launching the fragment's visual media picker, limited to images.
 */
package one.valdelin.sdk

import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class WebFileChooserHandler(private val host: ValdelinWebViewFragment) : FileChooserCallback {
    override fun showFileChooser(filePathCallback: ValueCallback<Array<Uri>>) =
        with(host) {
            this.filePathCallback = filePathCallback
            pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

}
