package lambdas

import android.net.Uri
import app.billing.BridgeWebView

/** Hands the URIs picked for an `<input type=file>` (null on cancel) to the web view's file path callback. */
class IndexedCallback(val index: Int, private val webView: BridgeWebView) : (Array<Uri>?) -> Unit {
    /**
     * A file path callback takes one value, so it is cleared after answering and the next chooser
     * can set its own.
     */
    override fun invoke(uris: Array<Uri>?) {
        webView.filePathCallback?.onReceiveValue(uris)
        webView.filePathCallback = null
    }
}
