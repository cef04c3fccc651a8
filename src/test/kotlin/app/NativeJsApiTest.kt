/*
 * Drives the page's JavaScript bridge object `api` inside a launched activity and checks the
 * callback scripts the app evaluates in reply. Each test calls a bridge method and then runs
 * settle(), so background work and the main looper finish before scripts() is compared. The
 * assertions expect scripts() to hold only what was evaluated since its previous call. The tests
 * cover string storage under api.storageDir, file output written in pieces or whole under the
 * output folder, intents sent to other apps, the type chosen when sharing images, and fixed
 * answers.
 */
package app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import files.FileHelpers
import host.SharedFilesProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NativeJsApiTest : AppTest() {
    /**
     * Pops the oldest activity start recorded on the application, so successive calls consume
     * intents in the order they were started.
     */
    private fun nextIntent(): Intent = shadowOf(activity.application).nextStartedActivity

    /**
     * Maps a provider URI back to its file: the part of the path after "/files/" is resolved
     * against filesDir, so a URI ending in "/files/output/a.pdf" becomes filesDir/output/a.pdf.
     */
    private fun fileAt(uri: String): File = File(activity.filesDir, Uri.parse(uri).path!!.removePrefix("/files/"))

    @Test
    fun stringsAreStoredLoadedListedAndDeleted() {
        launch()
        api.loadStringKeys()
        settle()
        // With no keys stored, the callback gets an empty array and null as its second argument.
        assertEquals("if (window.onStringKeysLoaded) window.onStringKeysLoaded([], null)", scripts().single())
        // Each call is settled before the next one so the callbacks arrive in call order; the
        // second value holds a quote, a backslash and a newline to exercise escaping.
        for (call in listOf({ api.saveString("k", "v") }, { api.saveString("odd", "it's a \\ back\nslash") },
                { api.loadString("k") }, { api.loadString("odd") }, { api.loadString("x") })) {
            call()
            settle()
        }
        // The expected escaping is ' to \', \ to \\ and a newline to \n inside the single-quoted
        // JS string; a key that was never saved ("x") loads as null.
        assertEquals(listOf(
            "if (window.onStringSaved) window.onStringSaved('k', null);",
            "if (window.onStringSaved) window.onStringSaved('odd', null);",
            "if (window.onStringLoaded) window.onStringLoaded('k', 'v');",
            "if (window.onStringLoaded) window.onStringLoaded('odd', 'it\\'s a \\\\ back\\nslash');",
            "if (window.onStringLoaded) window.onStringLoaded('x', null);"
        ), scripts())
        api.deleteString("k")
        settle()
        api.loadStringKeys()
        settle()
        // Keys come back as a JSON array of double-quoted strings, while the save, load and delete
        // callbacks use a single-quoted key with null meaning success.
        assertEquals(listOf(
            "if (window.onStringDeleted) window.onStringDeleted('k', null);",
            "if (window.onStringKeysLoaded) window.onStringKeysLoaded([\"odd\"], null)"
        ), scripts())
        api.clearStrings()
        settle()
        // clearStrings keeps the storage folder but leaves it with no entries.
        assertTrue(api.storageDir.list()!!.isEmpty())
    }

    @Test
    fun storageNamesAreQuotedAndKeptInTheFolderWithoutCrashing() {
        launch()
        // Errors thrown on any thread without a handler are collected here instead of ending the
        // run, so the last assertion can show that none of these calls crashed; the finally block
        // restores the default.
        val uncaught = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
        try {
            for (call in listOf({ api.saveString("it's", "v") }, { api.loadString("it's") }, { api.deleteString("it's") })) {
                call()
                settle()
            }
            assertEquals(listOf(
                "if (window.onStringSaved) window.onStringSaved('it\\'s', null);",
                "if (window.onStringLoaded) window.onStringLoaded('it\\'s', 'v');",
                "if (window.onStringDeleted) window.onStringDeleted('it\\'s', null);"
            ), scripts())
            // This file sits beside the storage folder, where the key "../outside" would lead if
            // it were used as a path unchanged.
            val outside = File(api.storageDir.parentFile, "outside").apply { writeText("kept") }
            for (call in listOf({ api.saveString("../outside", "v") }, { api.loadString("../outside") }, { api.deleteString("../outside") })) {
                call()
                settle()
            }
            // For "../outside" the save answers with a quoted second argument instead of null, the
            // delete does not answer null, the load reports null, and the outside file keeps its
            // text.
            val (saved, loaded, deleted) = scripts()
            assertTrue(saved, saved.startsWith("if (window.onStringSaved) window.onStringSaved('../outside', '") && !saved.endsWith("null);"))
            assertEquals("if (window.onStringLoaded) window.onStringLoaded('../outside', null);", loaded)
            assertTrue(deleted, !deleted.endsWith("null);"))
            assertEquals("kept", outside.readText())
            assertTrue(uncaught.toString(), uncaught.isEmpty())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun fileIsWrittenInPiecesAndShared() {
        launch()
        // createFile answers with an absolute path under filesDir/output, and the later calls take
        // that path as their handle.
        api.createFile("out.bin")
        settle()
        val path = File(activity.filesDir, "output/out.bin").absolutePath
        assertEquals("if (window.onFileCreated) window.onFileCreated('$path');", scripts().single())
        // A chunk may be plain Base64 or a data URL whose prefix up to ",base64," is dropped; each
        // append answers pdfAppended(true), while a path in a missing folder answers false and
        // leaves the written file unchanged.
        api.appendFile(path, Base64.encodeToString("hello ".toByteArray(), Base64.NO_WRAP))
        settle()
        api.appendFile(path, "data:application/octet-stream;base64," + Base64.encodeToString("world".toByteArray(), Base64.NO_WRAP))
        settle()
        api.appendFile(File(activity.filesDir, "missing/x.bin").path, "AAAA")
        settle()
        assertEquals(listOf("true", "true", "false").map { "if (window.pdfAppended) window.pdfAppended($it);" }, scripts())
        assertEquals("hello world", File(path).readText())
        // finishFile answers with the content URI of the finished file, the same URI that
        // FileHelpers.getUriString builds.
        api.finishFile(path)
        settle()
        val uri = FileHelpers.getUriString(activity, File(path))
        assertEquals("if (window.onFileReady) window.onFileReady('$uri');", scripts().single())
        assertEquals("content://com.visualwatermark.visualwatermark.provider/files/output/out.bin", uri)
        api.deleteFile(path)
        settle()
        assertFalse(File(path).exists())
    }

    @Test
    fun wholeFilesAreSavedToTheOutputFolder() {
        launch()
        val pdf = "%PDF-1.4 test".toByteArray()
        val dataUrl = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP)
        // saveFile returns its URI directly, while savePDF hands its URI to the pdfSaved callback;
        // both write the decoded bytes to a file that fileAt resolves.
        val saved = api.saveFile("saved.pdf", dataUrl)!!
        assertArrayEquals(pdf, fileAt(saved).readBytes())
        api.savePDF("other.pdf", dataUrl)
        settle()
        val script = scripts().single()
        // The URI is cut out of the script between "pdfSaved('" and "')", and the whole script is
        // then rebuilt from it to check its form.
        val uri = script.substringAfter("pdfSaved('").substringBefore("')")
        assertEquals("if (window.pdfSaved) window.pdfSaved('$uri');", script)
        assertArrayEquals(pdf, fileAt(uri).readBytes())
    }

    @Test
    fun otherAppsAreOpened() {
        launch()
        api.openUrl("https://example.org/page")
        settle()
        assertEquals(Uri.parse("https://example.org/page"), nextIntent().data)
        // A content URI is opened with read permission granted, so the receiving app can read it.
        api.openUrl("content://some.provider/file.pdf")
        settle()
        assertTrue(nextIntent().flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        api.openFilesApp()
        settle()
        val files = nextIntent()
        // The files app is asked to show the output folder as a document directory, addressed by
        // its provider URI.
        assertEquals("vnd.android.document/directory", files.type)
        assertEquals("content://com.visualwatermark.visualwatermark.provider/files/output", files.data.toString())
        api.openPhotosApp()
        settle()
        assertEquals(Intent.ACTION_VIEW to "image/*", nextIntent().let { it.action to it.type })
    }

    @Test
    fun aRefusedIntentShowsTheMessage() {
        launch()
        // With checkActivities on, starting an activity that no installed app handles fails, so
        // the app has to catch the failure and show a toast.
        shadowOf(activity.application).checkActivities(true)
        api.openPhotosApp()
        settle()
        assertEquals("We weren't able to open the gallery app. Please open it manually.", ShadowToast.getTextOfLatestToast())
        api.openUrl("https://example.org")
        settle()
        assertEquals("Unfortunately, we weren't able to open the url 'https://example.org'.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imagesAreSharedWithTheirCommonType() {
        launch()
        // uriOf builds provider URIs for paths that need not exist; only their extensions decide
        // the type that is shared.
        val png = SharedFilesProvider.uriOf(File("/pictures/a.png"))
        val jpg = SharedFilesProvider.uriOf(File("/pictures/b.jpg"))
        val pdf = SharedFilesProvider.uriOf(File("/documents/c.pdf"))
        // shareImages starts a chooser, and the share intent itself is carried in the chooser's
        // EXTRA_INTENT.
        fun share(vararg uris: Uri): Intent {
            api.shareImages(uris.map { it.toString() }.toTypedArray())
            return nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        val one = share(png)
        assertEquals(Triple(Intent.ACTION_SEND, "image/png", png), Triple(one.action, one.type, one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        val two = share(png, jpg)
        assertEquals(Triple(Intent.ACTION_SEND_MULTIPLE, "image/*", listOf(png, jpg)),
            Triple(two.action, two.type, two.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)))
        assertEquals("*/*", share(png, pdf).type)
        assertEquals("*/*", share(png, SharedFilesProvider.uriOf(File("/documents/notes.xyz"))).type)
    }

    @Test
    fun fixedAnswersStay() {
        launch()
        // These values are checked as constants; no ad is ever available, so showAd answers
        // 'not-available' at once.
        assertEquals(50 to 2, api.appVersion() to api.apiVersion())
        assertFalse(api.hasAdToShow())
        api.showAd()
        settle()
        assertEquals("if (window.showAdCallback) window.showAdCallback('not-available');", scripts().single())
    }
}
