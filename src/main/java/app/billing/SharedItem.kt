package app.billing

import android.net.Uri

/** A file handed to the page: its URI, and its name and type where known. */
data class SharedItem(val uri: Uri, val name: String?, val mimeType: String?)
