/*
 * Drives MainActivity under Robolectric through its web view clients and its JavaScript API. It
 * covers the start page load and retry, the width question after a load, shared and served files,
 * the file input and PDF pickers, and permission answers. The helpers write real PNG files into a
 * temporary folder, send requests relative to the last loaded URL, and answer the pickers the
 * activity starts.
 */
package app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import com.visualwatermark.visualwatermark.MainActivity
import com.visualwatermark.visualwatermark.R
import host.Device
import host.RecordingWebView
import host.SharedFilesProvider
import java.io.File
import org.json.JSONArray
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes a blank bitmap of the given size as PNG, so decoders see its real dimensions.
     */
    private fun image(name: String, width: Int, height: Int): File = folder.newFile(name).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun get(path: String, method: String = "GET"): WebResourceResponse? {
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl + path)
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, Device.request(url, method))
    }

    private fun showFileChooser(multiple: Boolean, received: MutableList<Array<Uri>?>): Boolean {
        val callback = ValueCallback<Array<Uri>?> { received.add(it) }
        return shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, Device.fileInput(multiple))
    }

    private fun answerPicker(uris: List<Uri>) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // An empty list means cancel, with no data and RESULT_CANCELED. Otherwise the first URI is
        // both the intent's data and the first clip item.
        val data = if (uris.isEmpty()) null else Intent().setData(uris[0]).apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle()
    }

    @Test
    fun launchLoadsTheStartPageAndRetriesAfterTenSecondsWithoutALoad() {
        launch()
        assertEquals(listOf("https://webapp.example"), RecordingWebView.loadedUrls)
        assertTrue(shadowOf(webView).getJavascriptInterface("app") === api)
        // With no page load for ten seconds, the start page is loaded a second time, and the share
        // call goes out with an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(2, RecordingWebView.loadedUrls.size)
        assertTrue(scripts().single().startsWith("if (window.appReceivedShare) window.appReceivedShare([], true)"))
    }

    @Test
    fun pageLoadAsksTheWidthAndSetsTheThumbnailSize() {
        launch()
        pageLoaded()
        assertEquals("window.devicePixelRatio * window.innerWidth", scripts().last())
        val callback = shadowOf(webView).lastEvaluatedJavascriptCallback
        // 1080 gives a size of 359. Text that is not a number leaves the size unchanged, and 150
        // gives 100.
        callback.onReceiveValue("1080")
        assertEquals(359, webView.thumbSize)
        callback.onReceiveValue("abc")
        assertEquals(359, webView.thumbSize)
        callback.onReceiveValue("150")
        assertEquals(100, webView.thumbSize)
        // A second page load asks nothing more.
        pageLoaded()
        assertTrue(scripts().isEmpty())
    }

    @Test
    fun sharedImagesReachThePageAsNativeFileUrls() {
        // The second name holds a space and quotes, so the content URI must be encoded as one path
        // segment, with the file name after it.
        val files = listOf(image("one.png", 4, 4), image("two \"quoted\".jpg", 4, 4))
        val uris = files.map { SharedFilesProvider.uriOf(it) }
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        })
        pageLoaded()
        val expected = uris.zip(files).map { (uri, file) -> "/watermarkly_native_files/${Uri.encode(uri.toString())}/${file.name}" }
        val script = scripts().first()
        assertTrue(script.startsWith("if (window.appReceivedShare) window.appReceivedShare(["))
        val urls = JSONArray(script.substringAfter("appReceivedShare(").substringBefore(", true)"))
        assertEquals(expected, List(urls.length()) { urls.getString(it) })
    }

    @Test
    fun filesAreServedToThePage() {
        val photo = image("photo.png", 900, 600)
        launch()
        // A thumbnail must fit a 300 square: 900 by 600 scaled by min(1, 300/900, 300/600), which
        // is 1/3, is 300 by 200.
        webView.thumbSize = 300
        // A content URI is served with its provider's MIME type and unchanged bytes; an absolute
        // path after the same prefix is also served.
        val shared = get("/watermarkly_native_files/${Uri.encode(SharedFilesProvider.uriOf(photo).toString())}/photo.png")!!
        assertEquals("image/png", shared.mimeType)
        assertTrue(shared.data.readBytes().contentEquals(photo.readBytes()))
        val byPath = get("/watermarkly_native_files/${photo.absolutePath}")!!
        assertTrue(byPath.data.readBytes().contentEquals(photo.readBytes()))
        val thumb = BitmapFactory.decodeStream(get("/watermarkly_native_thumbs/${photo.absolutePath}")!!.data)
        assertEquals(300 to 200, thumb.width to thumb.height)
        val sound = get("/204daf0e-64bf-4786-b8f8-8e434613ee5f/sound.mp4")!!
        assertEquals("video/mp4", sound.mimeType)
        assertTrue(sound.data.readBytes().contentEquals(activity.resources.openRawResource(R.raw.dummy_sound).readBytes()))
        // An OPTIONS preflight gets a response that allows any origin.
        val preflight = get("/api/upload", "OPTIONS")!!
        assertEquals("*", preflight.responseHeaders["Access-Control-Allow-Origin"])
        // Other paths, and a file that does not exist, give null, which leaves the request to the
        // web view.
        assertNull(get("/index.html"))
        assertNull(get("/watermarkly_native_files/${folder.root}/missing.png"))
    }

    @Test
    fun fileInputGetsThePickedImagesOrNull() {
        launch()
        val received = mutableListOf<Array<Uri>?>()
        // The chooser returns true once a picker is started, and received collects each answer.
        assertTrue(showFileChooser(true, received))
        val uris = listOf(Uri.parse("content://host.files/a.png"), Uri.parse("content://host.files/b.png"))
        answerPicker(uris)
        assertEquals(uris, received.single()!!.toList())
        // The web view's file callback is cleared after the answer, so a later chooser gets a
        // fresh one.
        assertNull(webView.filePathCallback)
        showFileChooser(false, received)
        answerPicker(emptyList())
        assertNull(received.last())
    }

    @Test
    fun fileInputWithoutPickerAppShowsAMessage() {
        launch()
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // chooser returns false and a toast is shown.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(false, showFileChooser(true, mutableListOf()))
        settle()
        assertEquals(activity.getString(R.string.no_camera_apps), ShadowToast.getTextOfLatestToast())
        assertNull(webView.filePathCallback)
    }

    @Test
    fun pickedPdfsReachThePage() {
        launch()
        api.openPDFPicker(true)
        val pdf = SharedFilesProvider.uriOf(folder.newFile("doc.pdf"))
        answerPicker(listOf(pdf))
        // Each slash appears as \\/, which is the JSON escape for a slash with its backslash
        // escaped again for the single-quoted JavaScript string.
        assertEquals("if (window.onPdfPicked) window.onPdfPicked('[\"${"/watermarkly_native_files/${Uri.encode(pdf.toString())}/doc.pdf".replace("/", "\\\\/")}\"]');", scripts().last())
    }

    @Test
    fun permissionAnswersReachThePage() {
        launch()
        for (granted in listOf(false, true)) {
            api.requestReadImagesPermission()
            val request = shadowOf(activity).lastRequestedPermission
            // The read request uses code 2, which onRequestPermissionsResult answers with the
            // onReadExternalGranted script.
            assertEquals(2, request.requestCode)
            activity.onRequestPermissionsResult(2, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            settle()
            assertEquals("if (window.onReadExternalGranted) window.onReadExternalGranted($granted);", scripts().last())
        }
        // The write request must reach the page as true even though no permission result is
        // delivered.
        api.requestWriteImagePermissions()
        settle()
        assertEquals("if (window.onWriteExternalGranted) window.onWriteExternalGranted(true);", scripts().last())
    }
}
