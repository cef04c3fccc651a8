package files

import android.content.Context
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.util.AppUtils
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

/** The app's output files: written to one folder and shared through the FileProvider. */
object FileHelpers {

    /** The FileProvider URI of [file], which must lie in the output folder. */
    @JvmStatic
    fun getUriString(context: Context, file: File): String =
        FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file).toString()

    /** Closes [closeable]; an error while closing is added to [cause] when there is one. */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        // A null closeable is a no-op.
        if (closeable == null) return
        // With no earlier error, a close error propagates. Otherwise it is suppressed so the first
        // error stays the one thrown.
        if (cause == null) {
            closeable.close()
        } else {
            try {
                closeable.close()
            } catch (closeError: Throwable) {
                cause.addSuppressed(closeError)
            }
        }
    }

    @JvmStatic
    fun getOutputDir(): File? {
        // Null until MainActivity.onCreate sets AppUtils.appContext. The folder is created on
        // first use.
        val dir = File(AppUtils.appContext?.filesDir ?: return null, "output")
        if (!dir.isDirectory) dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun getOutputFile(name: String): File? = getOutputDir()?.let { File(it, name) }

    /** The bytes of a data URL's base64 part, or of plain base64. */
    @JvmStatic
    fun decodeBytes(dataUrl: String): ByteArray = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)

    /**
     * Only the last extension counts, lowercased: "a.tar.GZ" looks up "gz". A name with no dot
     * looks up "".
     */
    @JvmStatic
    fun guessMimeType(path: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())

    @JvmStatic
    fun appendFile(absolutePath: String, bytes: ByteArray) {
        // true opens the file for append, so each call adds to its end.
        FileOutputStream(absolutePath, true).use { it.write(bytes) }
    }

    /** Creates a new empty file in the output folder and returns its absolute path. */
    @JvmStatic
    fun createFile(context: Context, name: String): String? {
        val file = getOutputFile(name) ?: return null
        // Deleting first makes the result empty even when a file of that name already existed.
        file.delete()
        file.createNewFile()
        return file.absolutePath
    }

    /** Writes [bytes] to the output folder and returns the file's URI. */
    @JvmStatic
    fun saveFile(context: Context, name: String, bytes: ByteArray): String? {
        val file = getOutputFile(name) ?: return null
        // Overwrites any file of that name.
        file.writeBytes(bytes)
        return getUriString(context, file)
    }
}
