/*
 * Hosts the web app. onCreate stores the app context and preferences in AppUtils, builds one
 * BillingManager and shows a BridgeWebView that gets both the manager and this activity. When the
 * page first finishes loading, invoke passes on the launch intent's share and starts loading
 * purchases. The picker methods store a callback, start a system chooser or a PickerDialog and
 * hand the result back. Permission results go to the page by request code.
 */
package com.visualwatermark.visualwatermark

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.billing.BillingManager
import app.billing.BridgeWebView
import app.billing.IWebViewOwner
import app.billing.LoadPurchasesJob
import app.billing.PageLoadedCallback
import app.billing.SharedItem
import app.core.support.ValueProvider
import app.picker.ui.PickerDialog
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lambdas.IndexedCallback

/** The start: shows the web app in a [BridgeWebView] and answers its native requests. */
class MainActivity : AppCompatActivity(), IWebViewOwner, PageLoadedCallback {

    lateinit var billingManagerHolder: ValueProvider
    lateinit var webView: BridgeWebView
    var pdfPickerCallback: ((Any?) -> Unit)? = null
    private var fileChooserCallback: IndexedCallback? = null

    /**
     * An empty selection is reported as null. The callback is cleared after use, so each launch
     * answers once.
     */
    val nativePDFPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        pdfPickerCallback?.invoke(if (uris.isEmpty()) null else webView.buildSharedUrlsJson(uris.map { SharedItem(it, null, null) }))
        pdfPickerCallback = null
    }

    private val imageChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val clip = data?.clipData
        // A cancelled result gives null. Several picks come as clip data and a single pick may
        // come only as the intent's data URI, so clip data is checked first.
        val uris = when {
            result.resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        fileChooserCallback?.invoke(uris)
        fileChooserCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.appContext = applicationContext
        AppUtils.sharedPreferences = getPreferences(MODE_PRIVATE)
        val billingManager = BillingManager(this)
        billingManagerHolder = ValueProvider { billingManager }
        webView = BridgeWebView(this, billingManager, this)
        setContentView(webView)
    }

    fun getPurchaseHandler(): BridgeWebView = webView

    /** The page has finished loading for the first time. */
    override fun invoke() {
        webView.handleShareIntent(intent)
        // The job runs on the IO dispatcher inside lifecycleScope, so it is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { LoadPurchasesJob(this@MainActivity)() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        webView.handleShareIntent(intent)
    }

    fun showFileChooser(callback: IndexedCallback, multiple: Boolean) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        // The result handler invokes the callback stored here and then clears it; a second call
        // before the result replaces the callback.
        imageChooserLauncher.launch(intent)
        fileChooserCallback = callback
    }

    fun openFilePicker(callback: (Any?) -> Unit, multiple: Boolean) {
        runOnUiThread {
            PickerDialog(this, multiple) { images ->
                callback(images?.let { list -> webView.buildSharedUrlsJson(list.map { SharedItem(it.uri, it.name, it.mimeType) }) })
            }.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults counts as denied, and only the first permission's answer is read.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Code 1 answers the write permission through jsApi and code 2 answers the read permission
        // by a script; any other code is ignored.
        when (requestCode) {
            1 -> webView.jsApi.notifyWriteGranted(granted)
            2 -> webView.jsApi.evaluateJs("if (window.onReadExternalGranted) window.onReadExternalGranted($granted);", null)
        }
    }
}
