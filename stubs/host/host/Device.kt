// Stand-ins for the parts of a device that the Robolectric host lacks, for the start and the
// tests: the system's file types, the photo library (MediaStore), the files another app shares,
// and a WebView that keeps every script the app evaluates (Robolectric's runs no JavaScript).
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

object Device {
    /**
     * Only these eight extensions are known, while a device's MimeTypeMap knows many more, so
     * typeOf here gives null for files such as .heic or .mp3.
     */
    private val types = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "pdf" to "application/pdf", "mp4" to "video/mp4", "txt" to "text/plain"
    )

    /** The file types that a device's MimeTypeMap knows (Robolectric's starts empty). */
    fun setUp() {
        val map = shadowOf(MimeTypeMap.getSingleton())
        types.forEach { (extension, type) -> map.addExtensionMimeTypeMapping(extension, type) }
        Robolectric.setupContentProvider(SharedFilesProvider::class.java, SharedFilesProvider.AUTHORITY)
    }

    /** The photo library: the image files in [root]'s subfolders, a folder (bucket) each. */
    fun setPhotoLibrary(root: File) {
        MediaLibraryProvider.root = root
        Robolectric.setupContentProvider(MediaLibraryProvider::class.java, MediaStore.AUTHORITY)
    }

    fun typeOf(file: File): String? = types[file.extension.lowercase()]

    /** A request of the page, as the WebView hands it to the app's WebViewClient. */
    fun request(url: Uri, method: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl() = url
        // Fixed answers: every request claims to be for a subframe, with no redirect, no gesture
        // and no headers, while a real WebView reports these per request.
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the WebView tells the app's WebChromeClient when the page's `<input type=file>` is clicked. */
    fun fileInput(multiple: Boolean): WebChromeClient.FileChooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
}

/** Files as another app shares them: content URIs that answer their display name and size. */
class SharedFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "host.files"
        fun uriOf(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }

    private fun fileOf(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true
    override fun getType(uri: Uri) = Device.typeOf(fileOf(uri))
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri).takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val file = fileOf(uri)
        return MatrixCursor(columns).apply {
            if (file.isFile) addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** MediaStore's images: each image file in a subfolder of [root], numbered from 1. */
class MediaLibraryProvider : ContentProvider() {
    companion object {
        var root: File? = null
    }

    private fun images(): List<File> =
        root?.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.flatMap { folder ->
            folder.listFiles()?.filter { it.isFile && Device.typeOf(it)?.startsWith("image/") == true }?.sortedBy { it.name }.orEmpty()
        }.orEmpty()

    private fun fileOf(uri: Uri): File? = uri.lastPathSegment?.toIntOrNull()?.let { images().getOrNull(it - 1) }

    override fun onCreate() = true
    override fun getType(uri: Uri) = fileOf(uri)?.let { Device.typeOf(it) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Selection, its args and sort are ignored, unlike MediaStore: every image comes back, ordered
     * by folder name then file name. An id is the image's 1-based place in that list, so ids shift
     * when files are added.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
        val id = uri.lastPathSegment?.toIntOrNull()
        return MatrixCursor(columns).apply {
            images().forEachIndexed { index, file ->
                if (id != null && id != index + 1) return@forEachIndexed
                addRow(columns.map {
                    when (it) {
                        MediaStore.Images.Media._ID -> index + 1L
                        MediaStore.Images.Media.DISPLAY_NAME -> file.name
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME -> file.parentFile!!.name
                        MediaStore.Images.Media.MIME_TYPE -> Device.typeOf(file)
                        MediaStore.Images.Media.SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** Robolectric's WebView, keeping every script evaluated, with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        val evaluated: MutableList<Pair<String, ValueCallback<String>?>> = java.util.Collections.synchronizedList(ArrayList())
        val loadedUrls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }

    @Implementation
    public override fun loadUrl(url: String) {
        super.loadUrl(url)
        loadedUrls.add(url)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluated.add(script to callback)
    }
}
