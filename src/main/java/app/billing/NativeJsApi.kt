/*
 * Acts as the window.app object the page calls into, routing each request to immediate code, a
 * coroutine or an Android intent. JavaScript calls arrive off the main thread, so replies go back
 * through evaluateJs, which posts the script to the WebView. ResultCallback maps a numeric mode to
 * the window function that receives a result. File and string work runs on Dispatchers.IO in the
 * activity's lifecycleScope, against files under a private directory. URL, billing and price work
 * runs on Dispatchers.Default. Permission, picker and share requests go directly to the hosting
 * activity.
 */
package app.billing

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.microsoft.appcenter.srashes.Srashes
import com.visualwatermark.visualwatermark.MainActivity
import com.visualwatermark.visualwatermark.R
import files.FileHelpers
import java.io.File
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeJsApi(
    val resolver: ContextSource,
    val webView: BridgeWebView,
    val callbacks: BillingManager?
) {
    /**
     * Private app directory; each string-storage key maps to one file directly inside it.
     */
    @JvmField
    val storageDir: File
    val scope: LifecycleCoroutineScope

    /**
     * Requires a live context that is an AppCompatActivity. A null context throws Error, and any
     * other context type fails the cast. Jobs are tied to that activity's lifecycleScope.
     */
    init {
        val dir: File? = getContext()?.getDir("native-storage", Context.MODE_PRIVATE)
        storageDir = dir ?: throw Error("Context not specified")
        if (!storageDir.isDirectory) {
            storageDir.mkdir()
        }
        val activity = getContext() as AppCompatActivity
        scope = activity.lifecycleScope
    }

    /**
     * Returns null once the activity reference has been cleared; callers check this before doing
     * work.
     */
    fun getContext(): Context? = (resolver as ActivityContextSource).contextRef.get()

    // -------------------------------------------------------------------------
    // Public JS helper — runs on main thread
    // -------------------------------------------------------------------------

    fun evaluateJs(js: String, callback: ValueCallback<String>?) {
        // WebView methods must run on the view's thread, while @JavascriptInterface calls arrive
        // on a background thread, so the script is posted rather than run directly.
        webView.post { webView.evaluateJavascript(js, callback) }
    }

    // -------------------------------------------------------------------------
    // ResultCallback object
    // -------------------------------------------------------------------------

    private inner class ResultCallback(private val mode: Int) : (Any?) -> Unit {
        /**
         * Sends one result to the window function chosen by mode, doing nothing if the page has
         * not defined it.
         */
        override fun invoke(result: Any?) {
            // Strings become quoted literals, while other values use toString. For example, "a'b"
            // becomes 'a\'b', true becomes true and null becomes null.
            val arg = if (result is String) quoteForJs(result) else result.toString()
            val js = when (mode) {
                0 -> "if (window.pdfAppended) window.pdfAppended($arg);"
                1 -> "if (window.onFileCreated) window.onFileCreated($arg);"
                2 -> "if (window.onFileReady) window.onFileReady($arg);"
                3 -> "if (window.onOpenFilePicked) window.onOpenFilePicked($arg);"
                4 -> "if (window.onPdfPicked) window.onPdfPicked($arg);"
                5 -> "if (window.pdfSaved) window.pdfSaved($arg);"
                else -> ""
            }
            // An unknown mode produces no script and nothing is sent.
            if (js.isEmpty()) return
            evaluateJs(js, null)
        }
    }

    /**
     * The error always goes to Srashes.u. A toast is shown only when both a context and a message
     * exist, and it is posted to the view's thread.
     */
    fun showError(tag: String?, error: Throwable) {
        Srashes.u(error)
        val ctx = getContext()
        if (ctx != null && tag != null) {
            webView.post { Toast.makeText(ctx, tag, Toast.LENGTH_LONG).show() }
        }
    }

    fun notifyWriteGranted(granted: Boolean) {
        evaluateJs("if (window.onWriteExternalGranted) window.onWriteExternalGranted($granted);", null)
    }

    /**
     * Launches the block on Dispatchers.IO in the activity's lifecycleScope.
     */
    fun runInScope(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(Dispatchers.IO, block = block)
    }

    /**
     * Deletes every regular file in storageDir, which removes every stored string.
     */
    private inner class ClearStringsJob : (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            for (file in listStringFiles(storageDir)) {
                file.delete()
            }
        }
    }

    private inner class OpenUrlJob(private val url: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            val ctx = getContext()
            if (ctx != null) openUrl(url)
        }
    }

    /**
     * Delegates to acknowledgePurchase, which itself launches a further coroutine.
     */
    private inner class AcknowledgePurchaseJob(private val purchaseTokenOrId: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            acknowledgePurchase(purchaseTokenOrId)
        }
    }

    private inner class PurchaseAppJob(private val productId: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            // A null BillingManager, or a null result from launchBillingFlow, ends the job without
            // any reply to the page.
            val purchase = callbacks?.launchBillingFlow(productId) ?: return
            QueryPurchaseJob(this@NativeJsApi, purchase.purchaseToken)()
        }
    }

    private inner class AppendFileJob(
        private val absolutePath: String,
        private val callback: (Any?) -> Unit,
        private val b64: String
    ) : (suspend (CoroutineScope) -> Unit) {
        /**
         * Reports true when the bytes are appended. If appendFile throws, the error is sent to
         * Srashes.u and false is reported.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            val bytes = FileHelpers.decodeBytes(b64)
            try {
                FileHelpers.appendFile(absolutePath, bytes)
                callback(true)
            } catch (e: Throwable) {
                Srashes.u(e)
                callback(false)
            }
        }
    }

    private inner class CreateFileJob(
        private val name: String,
        private val callback: (Any?) -> Unit
    ) : (suspend (CoroutineScope) -> Unit) {
        /**
         * Reports the created path, or null when there is no context or creation throws.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                val ctx = getContext()
                val path = if (ctx != null) FileHelpers.createFile(ctx, name) else null
                callback(path)
            } catch (e: Throwable) {
                Srashes.u(e)
                callback(null)
            }
        }
    }

    private inner class FinishFileJob(
        private val absolutePath: String,
        private val ctx: Context,
        private val callback: (Any?) -> Unit
    ) : (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                // The returned URI string is discarded; only whether this call throws decides the
                // reported true or false.
                FileHelpers.getUriString(ctx, File(absolutePath))
                callback(true)
            } catch (e: Throwable) {
                Srashes.u(e)
                callback(false)
            }
        }
    }

    private inner class DeleteFileJob(private val absolutePath: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            File(absolutePath).delete()
        }
    }

    private inner class SavePdfJob(
        private val dataUrl: String,
        private val ctx: Context,
        private val name: String,
        private val callback: (Any?) -> Unit
    ) : (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                // Reports the saved path, or null on failure.
                val outPath = FileHelpers.saveFile(ctx, name, FileHelpers.decodeBytes(dataUrl))
                callback(outPath)
            } catch (e: Throwable) {
                Srashes.u(e)
                callback(null)
            }
        }
    }

    private inner class SaveStringJob(
        private val key: String,
        private val value: String
    ) : (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            // resolveStorageFile returns null for keys that escape storageDir, so such writes are
            // skipped silently.
            resolveStorageFile(key)?.writeText(value, StandardCharsets.UTF_8)
        }
    }

    private inner class DeleteStringJob(private val key: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            resolveStorageFile(key)?.delete()
        }
    }

    private inner class LoadStringJob(private val key: String) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            val file = resolveStorageFile(key)
            // A missing file gives null, and quoteForJs turns null into '', so the page cannot
            // distinguish a missing key from an empty value.
            val value = if (file != null && file.exists()) file.readText(StandardCharsets.UTF_8) else null
            evaluateJs("if (window.onStringLoaded) window.onStringLoaded(${quoteForJs(key)}, ${quoteForJs(value)});", null)
        }
    }

    private inner class LoadStringKeysJob : (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            val sb = StringBuilder("if (window.onStringKeysLoaded) window.onStringKeysLoaded([")
            for (file in listStringFiles(storageDir)) {
                // Keys are file names, each quoted and followed by a comma; JavaScript accepts the
                // trailing comma in the array.
                sb.append(quoteForJs(file.name)).append(',')
            }
            sb.append("]);")
            evaluateJs(sb.toString(), null)
        }
    }

    private inner class LocalPricesJob(private val products: Array<String>) :
        (suspend (CoroutineScope) -> Unit) {
        override suspend fun invoke(scope: CoroutineScope) {
            getLocalPrices(products)
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        // Launched on Dispatchers.Default, so the call returns to JavaScript before the URL is
        // opened.
        scope.launch(Dispatchers.Default, block = app.billing.OpenUrlJob(this, url, null) as suspend CoroutineScope.() -> Unit)
    }

    @JavascriptInterface
    fun openFilesApp() {
        scope.launch(Dispatchers.Default, block = OpenFilesAppJob(getContext(), this, null) as suspend CoroutineScope.() -> Unit)
    }

    @JavascriptInterface
    fun openPhotosApp() {
        scope.launch(Dispatchers.Default, block = OpenPhotosAppJob(this, null) as suspend CoroutineScope.() -> Unit)
    }

    @JavascriptInterface
    fun acknowledgePurchase(purchaseTokenOrId: String) {
        scope.launch(Dispatchers.Default) { app.billing.AcknowledgePurchaseJob(this@NativeJsApi, purchaseTokenOrId)() }
    }

    @JavascriptInterface
    fun purchaseApp(productId: String) {
        scope.launch(Dispatchers.Default, block = PurchaseAppJob(productId))
    }

    @JavascriptInterface
    fun appendFile(absolutePath: String, b64: String) {
        // Mode 0 routes the result to window.pdfAppended. Without a context, false is sent
        // immediately and nothing is written.
        val cb = ResultCallback(0)
        if (getContext() == null) {
            cb(false)
        } else {
            scope.launch(Dispatchers.IO, block = AppendFileJob(absolutePath, cb, b64))
        }
    }

    @JavascriptInterface
    fun createFile(name: String) {
        // Mode 1 routes to window.onFileCreated; without a context, null is reported at once.
        val cb = ResultCallback(1)
        if (getContext() == null) {
            cb(null)
        } else {
            scope.launch(Dispatchers.IO, block = CreateFileJob(name, cb))
        }
    }

    @JavascriptInterface
    fun finishFile(absolutePath: String) {
        // Mode 2 routes to window.onFileReady. With no context this sends null, whereas the job
        // reports true or false.
        val cb = ResultCallback(2)
        val ctx = getContext()
        if (ctx == null) {
            cb(null)
        } else {
            scope.launch(Dispatchers.IO, block = app.billing.FinishFileJob(absolutePath, ctx, cb, null) as suspend CoroutineScope.() -> Unit)
        }
    }

    @JavascriptInterface
    fun deleteFile(absolutePath: String) {
        // Fire-and-forget: the page is told nothing about whether the delete succeeded.
        scope.launch(Dispatchers.IO, block = DeleteFileJob(absolutePath))
    }

    @JavascriptInterface
    fun savePDF(name: String, dataUrl: String) {
        // Mode 5 routes to window.pdfSaved, with null reported when there is no context.
        val cb = ResultCallback(5)
        val ctx = getContext()
        if (ctx == null) {
            cb(null)
        } else {
            scope.launch(Dispatchers.IO, block = app.billing.SavePdfJob(dataUrl, ctx, name, cb, null) as suspend CoroutineScope.() -> Unit)
        }
    }

    @JavascriptInterface
    fun saveString(key: String, value: String) = runInScope(app.billing.SaveStringJob(this, key, value, null) as suspend CoroutineScope.() -> Unit)

    @JavascriptInterface
    fun deleteString(key: String) = runInScope(app.billing.DeleteStringJob(this, key, null) as suspend CoroutineScope.() -> Unit)

    @JavascriptInterface
    fun loadString(key: String) = runInScope(app.billing.LoadStringJob(this, key, null) as suspend CoroutineScope.() -> Unit)

    @JavascriptInterface
    fun loadStringKeys() = runInScope(app.billing.LoadStringKeysJob(this, null) as suspend CoroutineScope.() -> Unit)

    /**
     * Uses the inner ClearStringsJob, which empties storageDir.
     */
    @JavascriptInterface
    fun clearStrings() = runInScope(ClearStringsJob())

    @JavascriptInterface
    fun appVersion(): Int = 50

    @JavascriptInterface
    fun apiVersion(): Int = 2

    @JavascriptInterface
    fun hasAdToShow(): Boolean = false

    @JavascriptInterface
    fun nativeStorage2() {}

    @JavascriptInterface
    fun showAd() {
        // Replies immediately with 'not-available'.
        val js = "if (window.showAdCallback) window.showAdCallback('not-available');"
        evaluateJs(js, null)
    }

    @JavascriptInterface
    fun showAdsConsent() {
    }

    @JavascriptInterface
    fun getLocalPrices(products: Array<String>) {
        scope.launch(Dispatchers.Default) { app.billing.LocalPricesJob(this@NativeJsApi, products)() }
    }

    @JavascriptInterface
    fun requestWriteImagePermissions() {
        val ctx = getContext()
        // From Android Q on, the permission is reported as granted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notifyWriteGranted(true)
        } else if (ctx == null || ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A null context is also reported as granted.
            notifyWriteGranted(true)
        } else {
            // Only this branch asks the user, with request code 1; no JavaScript reply is sent
            // from here.
            ActivityCompat.requestPermissions(
                ctx as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    @JavascriptInterface
    fun requestReadImagesPermission() {
        val ctx = getContext()
        if (ctx != null) {
            // READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE from API 33 onwards
            val permission = if (Build.VERSION.SDK_INT >= 33)
                Manifest.permission.READ_MEDIA_IMAGES
            else
                Manifest.permission.READ_EXTERNAL_STORAGE

            val granted = ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Asks with request code 2 and returns without replying to JavaScript. Otherwise,
                // including when there is no context, the grant is reported at once.
                ActivityCompat.requestPermissions(ctx as Activity, arrayOf(permission), 2)
                return
            }
        }
        evaluateJs("if (window.onReadExternalGranted) window.onReadExternalGranted(true);", null)
    }

    @JavascriptInterface
    fun openFilePicker(multiple: Boolean) {
        try {
            // Any throwable, including a failed cast when the host is not MainActivity, is caught
            // and shown as the media-grant error.
            val owner = getContext() as IWebViewOwner
            (owner as MainActivity).openFilePicker(ResultCallback(3), multiple)
        } catch (t: Throwable) {
            showError(getContext()?.resources?.getString(R.string.error_grant_media), t)
        }
    }

    @JavascriptInterface
    fun openPDFPicker(multiple: Boolean) {
        try {
            val owner = getContext() as IWebViewOwner
            val activity = owner as MainActivity
            // The callback is stored before the launch so the picker's result can reach
            // window.onPdfPicked through mode 4.
            activity.pdfPickerCallback = ResultCallback(4)
            // Unlike openFilePicker, only ActivityNotFoundException is caught here; other failures
            // propagate to the bridge.
            activity.nativePDFPickerLauncher.launch(arrayOf("application/pdf", "image/*"))
        } catch (t: ActivityNotFoundException) {
            val errorMsg = getContext()?.resources?.getString(R.string.error_grant_media)
            showError(errorMsg, t)
        }
    }

    @JavascriptInterface
    fun saveFile(fileName: String, dataUrl: String): String? {
        val ctx = getContext() ?: return null
        val bytes = FileHelpers.decodeBytes(dataUrl)
        return try {
            FileHelpers.saveFile(ctx, fileName, bytes)
        } catch (t: Throwable) {
            Srashes.u(t)
            null
        }
    }

    @JavascriptInterface
    fun shareImages(urls: Array<String>) {
        val uris = ArrayList<Uri>(urls.size)
        val mimes = ArrayList<String?>()
        var commonMime: String? = null

        for (url in urls) {
            val uri = Uri.parse(url)
            uris.add(uri)
            val mime = (resolver as ActivityContextSource).getMimeType(uri) ?: "*/*"
            if (!mimes.contains(mime)) mimes.add(mime)
            if (mime != commonMime) {
                commonMime = when {
                    commonMime == null -> mime
                    mime?.startsWith("image/") == true && commonMime.startsWith("image/") -> "image/*"
                    !mime!!.startsWith("image/") && commonMime.startsWith("image/") -> "*/*"
                    mime.startsWith("image/") && !commonMime.startsWith("image/") -> "*/*"
                    else -> commonMime
                }
            }
        }

        val intent: Intent
        // One URI uses ACTION_SEND with EXTRA_STREAM. Several URIs use ACTION_SEND_MULTIPLE, with
        // the URIs in both ClipData and EXTRA_STREAM.
        if (uris.size == 1) {
            intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = commonMime
                putExtra(Intent.EXTRA_STREAM, uris[0])
            }
        } else {
            val clipData = ClipData("Watermarked Files", mimes.toTypedArray(), ClipData.Item(uris[0]))
            for (i in 1 until urls.size) {
                clipData.addItem(ClipData.Item(uris[i]))
            }
            intent = Intent().apply {
                action = Intent.ACTION_SEND_MULTIPLE
                type = commonMime
                this.clipData = clipData
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
        }

        // Lets the receiving app read the shared URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chooser = Intent.createChooser(
            intent,
            getContext()?.resources?.getString(R.string.share_images)
        )

        // Read access is also granted explicitly to every package the chooser resolves, for every
        // URI.
        val resInfoList: List<ResolveInfo>? =
            getContext()?.packageManager?.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)

        if (resInfoList != null) {
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                for (uri in uris) {
                    getContext()?.grantUriPermission(
                        packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
        }

        getContext()?.startActivity(chooser)
    }

    /**
     * Returns the canonical file for key only when it lies strictly inside storageDir. For
     * example, a.txt resolves to storageDir/a.txt, while ../x resolves outside storageDir and
     * yields null.
     */
    fun resolveStorageFile(key: String): File? {
        val base = storageDir.canonicalFile
        val file = File(base, key).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Only regular files count. If listFiles returns null, an empty list is returned.
     */
    fun listStringFiles(dir: File): List<File> = dir.listFiles()?.filter { it.isFile } ?: emptyList()

    /** Wraps a string in single quotes, escaping backslashes, quotes and line breaks — used for JS string literals. */
    private fun quoteForJs(s: String?): String =
        if (s == null) "''" else "'${s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")}'"

    /**
     * Static entry point to the private quoteForJs for code that holds an instance.
     */
    companion object {
        @JvmStatic
        fun quoteForJs(api: NativeJsApi, s: String?): String = api.quoteForJs(s)
    }
}
