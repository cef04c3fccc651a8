/*
 * Builds a small photo library of PNGs in two folders, opens the app's picker dialog through the
 * bridge's openFilePicker, and checks what the dialog shows. The tests tap rows of the dialog's
 * RecyclerView: the folder list comes first, and tapping a folder lists its images. A test ends
 * with the done button or with back. The result reaches the page as an onOpenFilePicked script
 * holding a JSON array of local URLs, or null.
 */
package app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.picker.ui.FolderAdapter
import app.picker.ui.ImageAdapter
import com.esafirm.imagepicker.R
import host.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowDialog

class PickerTest : AppTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The widths differ (40, 30 and 20) so that a folder's cover can be recognised by its bitmap
     * width; every image is 10 pixels high.
     */
    private fun library() {
        for ((name, width) in listOf("Holiday/beach.png" to 40, "Holiday/sea.png" to 30, "Work/desk.png" to 20)) {
            val file = File(folder.root, name).apply { parentFile!!.mkdirs() }
            val bitmap = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Device.setPhotoLibrary(folder.root)
    }

    private fun open(multiple: Boolean): Dialog {
        launch()
        api.openFilePicker(multiple)
        settle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The same RecyclerView shows the folders first and then, after a folder is tapped, that
     * folder's images under another adapter.
     */
    private fun list(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!

    private fun tap(dialog: Dialog, row: Int) {
        list(dialog).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        settle()
    }

    private fun done(dialog: Dialog): String {
        dialog.findViewById<TextView>(R.id.button_done)!!.performClick()
        settle()
        return scripts().last()
    }

    /**
     * Builds the URL the page receives: the media content URI is encoded into a single path
     * segment and the file name follows it.
     */
    private fun url(id: Int, name: String) =
        "/watermarkly_native_files/${Uri.encode("content://media/external/images/media/$id")}/$name"

    @Test
    fun foldersAreListedOnceWithCoverNameAndCount() {
        library()
        val dialog = open(true)
        // Three files in two folders give exactly two folder rows.
        val folders = (list(dialog).adapter as FolderAdapter).folders
        assertEquals(2, folders.size)
        val first = list(dialog).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Holiday", first.findViewById<TextView>(R.id.tv_folder_name)!!.text)
        assertEquals("2", first.findViewById<TextView>(R.id.tv_number_of_item)!!.text)
        // Holiday's cover is beach.png, the only 40-pixel-wide image, and its count is 2.
        assertEquals(40, (first.findViewById<ImageView>(R.id.imageView)!!.drawable as BitmapDrawable).bitmap.width)
        assertEquals("Work", list(dialog).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_folder_name)!!.text)
    }

    @Test
    fun imagesAreSelectedAndDeselectedRowByRow() {
        library()
        val dialog = open(true)
        // Row 0 of the folder list is Holiday, so this tap opens its images.
        tap(dialog, 0)
        val adapter = list(dialog).adapter as ImageAdapter
        assertEquals(listOf("beach.png", "sea.png"), adapter.images.map { it.name })
        // Records every changed range, so the test can check that a tap redraws only the touched
        // row.
        val changed = mutableListOf<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { changed.add(start to count) }
        })
        tap(dialog, 1)
        assertEquals(listOf("sea.png"), adapter.selectedImages.map { it.name })
        assertTrue(list(dialog).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.selection_mark)!!.isSelected)
        tap(dialog, 0)
        tap(dialog, 1)
        assertEquals(listOf("beach.png"), adapter.selectedImages.map { it.name })
        // Trace: selecting sea changes (1,1), selecting beach changes (0,1), and deselecting sea
        // changes (1,1) again, which leaves only beach selected.
        assertEquals(listOf(1 to 1, 0 to 1, 1 to 1), changed)
        // The expected string escapes each slash as \/ inside the JSON array, and the array is
        // passed as one single-quoted argument.
        assertEquals("if (window.onOpenFilePicked) window.onOpenFilePicked('[\"${url(1, "beach.png").replace("/", "\\\\/")}\"]');", done(dialog))
    }

    @Test
    fun withoutMultipleASecondImageIsNotAdded() {
        library()
        val dialog = open(false)
        // The first tap opens the Holiday folder; then beach is selected, and the tap on sea does
        // not add it in single mode.
        tap(dialog, 0)
        tap(dialog, 0)
        tap(dialog, 1)
        assertEquals(listOf("beach.png"), (list(dialog).adapter as ImageAdapter).selectedImages.map { it.name })
    }

    @Test
    fun closingWithoutFinishingHandsNull() {
        library()
        // Pressing back on the dialog without pressing done hands null to the page.
        open(true).onBackPressed()
        settle()
        assertEquals("if (window.onOpenFilePicked) window.onOpenFilePicked(null);", scripts().last())
    }

    @Test
    fun anEmptyLibraryShowsNoFolders() {
        // No library is set up here, so the folder list is empty and done hands the page an empty
        // array.
        val dialog = open(true)
        assertEquals(0, list(dialog).adapter!!.itemCount)
        assertEquals("if (window.onOpenFilePicked) window.onOpenFilePicked('[]');", done(dialog))
    }
}
