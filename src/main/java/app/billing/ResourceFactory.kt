package app.billing

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Builds the responses with which the app serves local files to the page. */
object ResourceFactory {

    /** An HTTP date, to be followed by " GMT". */
    @JvmField
    val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).apply {
        // HTTP dates are in GMT. Locale.US keeps day and month names in English whatever the
        // device language.
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * Built fresh on each call so Date is the time of this response. The wildcard origin lets the
     * page's scripts read these local responses.
     */
    @JvmStatic
    fun responseHeaders(): Map<String, String> = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "no-cache",
        "Date" to dateFormat.format(Date()) + " GMT"
    )

    /**
     * The bytes of [stream] as they are when [width] and [height] are 0; otherwise the image scaled
     * down to fit that box, as a JPEG thumbnail.
     */
    @JvmStatic
    fun createResponse(stream: InputStream, mimeType: String?, width: Int, height: Int): WebResourceResponse {
        // A zero or negative side means no scaling. The stream is handed over unread and still
        // open.
        if (width <= 0 || height <= 0) {
            return WebResourceResponse(mimeType, null, 200, "OK", responseHeaders(), stream)
        }
        // This closes the stream. Data that does not decode as an image throws instead of
        // producing a response.
        val bitmap = stream.use { BitmapFactory.decodeStream(it) } ?: throw IllegalArgumentException("Not an image")
        // Never scales up. A 900x600 image in a 300x300 box gives min(1, 0.333, 0.5) = 0.333, so
        // 300x200.
        val scale = minOf(1f, width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        // maxOf(1, ...) keeps a very thin image from rounding a side down to zero.
        val thumb = Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, Math.round(bitmap.width * scale)),
            maxOf(1, Math.round(bitmap.height * scale)),
            true
        )
        val out = ByteArrayOutputStream()
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return WebResourceResponse("image/jpeg", null, 200, "OK", responseHeaders(), ByteArrayInputStream(out.toByteArray()))
    }

    @JvmStatic
    fun createContentResponse(source: ContextSource, uri: Uri): WebResourceResponse? {
        // Any other ContextSource makes this cast throw.
        val contextSource = source as ActivityContextSource
        // Null when the activity is gone or the provider has no stream.
        val resolver: ContentResolver = contextSource.contextRef.get()?.contentResolver ?: return null
        val stream = resolver.openInputStream(uri) ?: return null
        return createResponse(stream, contextSource.getMimeType(uri), 0, 0)
    }
}
