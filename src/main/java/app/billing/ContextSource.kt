package app.billing

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.lang.ref.WeakReference

/** Where the bridge gets its context from. */
interface ContextSource

/**
 * Holds the context weakly so the activity can still be collected. Every use must allow get() to
 * return null.
 */
class ActivityContextSource(context: Context) : ContextSource {
    @JvmField
    val contextRef = WeakReference(context)

    /** The content provider's type for a content URI, else the type of the file extension. */
    fun getMimeType(uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) contextRef.get()?.contentResolver?.getType(uri)
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())
}
