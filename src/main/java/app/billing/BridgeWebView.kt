/*
 * Hosts the web app in an Android WebView and feeds it native data. Construction applies settings,
 * installs the chrome and page clients, registers a NativeJsApi as window.app and loads the start
 * page. It also arms a 10-second fallback that runs when the completion flags are still unset: it
 * may reload the page and may deliver the launching intent's shared files. Shared files and
 * billing purchases reach the page the same way. Each is turned into a JavaScript snippet that
 * calls a window function, polling until the page defines it, and jsApi.evaluateJs runs the
 * snippet on the view's thread.
 */
package app.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import com.android.billingclient.api.Purchase
import com.visualwatermark.visualwatermark.MainActivity
import flags.CompletionFlag
import handlers.RequestErrorHandler
import java.util.UUID
import org.json.JSONObject

class BridgeWebView(
    context: Activity,
    billingManager: BillingManager?,
    shareListener: PageLoadedCallback?
) : WebView(context) {

    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Must stay declared above jsApi, because property initializers run in declaration order and
     * jsApi is built from this value. Other code casts it to ActivityContextSource, so another
     * ContextSource implementation would throw ClassCastException there.
     */
    @JvmField
    var resolver: ContextSource = ActivityContextSource(context)
    @JvmField
    var thumbSize = 300
    /**
     * Built while BridgeWebView itself is still being constructed, so NativeJsApi's init runs at
     * that point and sees this view before its init block has run.
     */
    val jsApi = NativeJsApi(resolver, this, billingManager)
    val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Path prefix for shared-file URLs: buildSharedUrlsJson appends the encoded content URI and a
     * file name after it.
     */
    @JvmField
    val nativeFilesDir = "/watermarkly_native_files/"
    @JvmField
    val nativeThumbsDir = "/watermarkly_native_thumbs/"

    init {
        setWebContentsDebuggingEnabled(false)
        settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        // The chrome client receives this view as well as the activity, so it can reach
        // filePathCallback.
        webChromeClient = FileChooserClient(this, context)

        val startUrl = "https://webapp.example"
        val cacheFlag = CompletionFlag()
        val shareFlag = CompletionFlag()
        // Reloads the start page only while shareFlag is still unset.
        val startUrlProvider = Runnable {
            if (!shareFlag.isComplete) loadUrl(startUrl)
        }
        // cacheFlag is handed to the page client here, which is where the fallback below learns
        // whether it was completed.
        webViewClient = LocalResourceClient(this, cacheFlag, shareListener, RequestErrorHandler())

        // Registered before the first loadUrl, so the first page can already call window.app; only
        // NativeJsApi methods marked @JavascriptInterface are reachable from JavaScript.
        addJavascriptInterface(jsApi, "app")

        // Start the timeout timer (10 seconds)
        timeoutHandler.postDelayed({
            // After 10 s, an unset cacheFlag triggers the reload path, and an unset shareFlag
            // delivers the launching intent's shares. Both checks run independently, so both may
            // fire.
            if (!cacheFlag.isComplete) {
                startUrlProvider.run()
            }
            if (!shareFlag.isComplete) {
                val activity = getContext()
                // Only a MainActivity host supplies its launching intent; any other context passes
                // null, and the page then receives an empty array.
                handleShareIntent(if (activity is MainActivity) activity.intent else null)
            }
        }, 10000L)
        loadUrl(startUrl)
    }

    /**
     * Returns a JSON array of URL strings. A null list yields [], and null items or items whose
     * processing throws are skipped, so the array can be shorter than the input.
     */
    fun buildSharedUrlsJson(list: List<SharedItem?>?): String {
        if (list == null) return "[]"

        val builder = StringBuilder("[")
        val urls = ArrayList<String>()
        val mimeMap = MimeTypeMap.getSingleton()

        for (item in list) {
            var resultUrl: String? = null

            if (item != null) {
                val photoUri = item.uri
                try {
                    val encodedUri = Uri.encode(photoUri.toString())
                    var filename = item.name

                    // Query filename from ContentResolver if not provided
                    if (filename == null) {
                        // When no name is supplied, falls back to the provider's DISPLAY_NAME
                        // column. A cleared context reference, a null or empty cursor, or a
                        // missing column all leave filename null.
                        filename = (resolver as ActivityContextSource).contextRef.get()
                            ?.let { ctx ->
                                ctx.contentResolver.query(photoUri, null, null, null, null)?.use { cursor ->
                                    if (cursor.moveToFirst()) {
                                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                        if (nameIndex != -1) cursor.getString(nameIndex) else null
                                    } else null
                                }
                            }
                    }

                    resultUrl = if (filename != null && filename.contains(".")) {
                        nativeFilesDir + encodedUri + "/" + filename
                    } else {
                        val mimeType = item.mimeType ?: (resolver as ActivityContextSource).getMimeType(photoUri)
                        val ext = mimeMap.getExtensionFromMimeType(mimeType)
                        nativeFilesDir + encodedUri + "/" + UUID.randomUUID() + "." + ext
                    }
                } catch (t: Throwable) {
                    // Any failure, including a failed provider query, drops just this item rather
                    // than the whole list.
                    resultUrl = null
                }
            }

            resultUrl?.let { urls.add(it) }
        }

        // JSONObject.quote makes each URL a valid JSON string literal, so the result can be
        // spliced directly into JavaScript.
        builder.append(urls.joinToString(",") { JSONObject.quote(it) })

        builder.append(']')
        return builder.toString()
    }

    /**
     * Collects every URI from the intent's ClipData, or else its data URI, and hands them to
     * window.appReceivedShare with true as the second argument.
     */
    fun handleShareIntent(intent: Intent?) {
        var uris: List<Uri>? = null
        if (intent != null) {
            val clipData = intent.clipData
            // ClipData takes priority: when it is present, intent.data is not read at all.
            if (clipData != null) {
                uris = ArrayList()
                for (i in 0 until clipData.itemCount) {
                    val itemUri = clipData.getItemAt(i).uri
                    uris.add(itemUri)
                }
            } else if (intent.data != null) {
                uris = listOf(intent.data as Uri)
            }
        }

        val sharedItems = uris?.map { SharedItem(it, null, null) }

        val urlsJson = buildSharedUrlsJson(sharedItems)
        // If the page has not yet defined appReceivedShare, it is polled every 100 ms and called
        // once it appears; the interval is then cleared, so delivery happens once.
        val js = "if (window.appReceivedShare) window.appReceivedShare($urlsJson, true); else { " +
                "   const interval1 = setInterval(function() { " +
                "      if (!window.appReceivedShare) return; " +
                "      window.appReceivedShare($urlsJson, true); " +
                "      clearInterval(interval1);}, 100); }"

        jsApi.evaluateJs(js, null)
    }

    /**
     * Serialises each purchase as a JavaScript object literal and passes the array to
     * window.processPendingPurchases. An empty list still delivers an empty array.
     */
    fun handlePurchases(purchases: List<Purchase>) {
        val builder = StringBuilder()
        builder.append("(function() { const products = [")

        for (purchase in purchases) {
            // Result is not used.
            purchase.orderId

            builder.append("{purchaseState:")
                .append(purchase.purchaseState)
                .append(",acknowledged:")
                .append(purchase.isAcknowledged)
                .append(",quantity:")
                .append(purchase.quantity)
                .append(",purchaseTime:")
                .append(purchase.purchaseTime)
                .append(",purchaseToken:'")
                .append(purchase.purchaseToken)
                .append("',orderId:'")

            val orderId = purchase.orderId
            builder.append(orderId)
                .append("',skus:[")

            val skus = purchase.products
            for (sku in skus) {
                // Each SKU is followed by a comma; JavaScript array literals accept the trailing
                // comma.
                builder.append("'").append(sku).append("',")
            }

            builder.append("],packageName:'")
                .append(purchase.packageName)
                .append("'},\n")
        }

        // Same deferral as shares, but polling every 50 ms until processPendingPurchases exists.
        builder.append("]; if (window.processPendingPurchases) window.processPendingPurchases(products); " +
                "else {const intervalId = setInterval(function() {if (window.processPendingPurchases) " +
                "{clearInterval(intervalId); window.processPendingPurchases(products);} }, 50) }})()")

        jsApi.evaluateJs(builder.toString(), null)
    }

    companion object {
        const val FLAG_NONE = 0
    }
}
