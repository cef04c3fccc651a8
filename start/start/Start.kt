// The start: runs the app under Robolectric, as Android runs it, and plays from a script the parts
// that are not here: the web page, the user and the system's pickers. It prints what the app
// does after each line. Run it with: mvn -q test -Dtest=Start -Dscript=FILE
package start

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.visualwatermark.visualwatermark.MainActivity
import host.Device
import host.RecordingWebView
import host.SharedFilesProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The RecordingWebView shadow records page loads and evaluated scripts for report(), and native
 * graphics mode lets shot draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Created by launched() on the first line that needs the app and null until then, which lets
     * "share" and "media" lines run before launch.
     */
    private var activity: MainActivity? = null
    /**
     * The files named by a "share" line, which launched() turns into the intent that starts the
     * app; they take effect only before launch.
     */
    private var shared = listOf<File>()
    /**
     * The latest activity started for a result, picked up by report(); pick and permit consume it
     * and clear it, so each request gets a single answer.
     */
    private var pendingPick: ShadowActivity.IntentForResult? = null
    /**
     * These counters record how many recorded scripts, page loads, "Srashes" log entries and
     * toasts have already been printed, so report() prints each of them only once.
     */
    private var scriptsSeen = 0
    private var loadsSeen = 0
    private var errorsSeen = 0
    private var toastsSeen = 0

    @Test
    fun run() {
        // The script path comes from a system property, and the run fails at once when that
        // property is missing.
        val script = File(System.getProperty("script") ?: error("name the script with -Dscript=FILE"))
        Device.setUp()
        // The recorded lists belong to RecordingWebView rather than to this run, so they are
        // cleared first to keep earlier entries out of the output.
        RecordingWebView.evaluated.clear()
        RecordingWebView.loadedUrls.clear()
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            // Any command other than share or media launches the app first and reports what the
            // launch did before the line is echoed; so "share a.png" followed by "call …" starts
            // the app with a.png shared.
            if (activity == null && words[0] != "share" && words[0] != "media") {
                launched()
                settle()
                report()
            }
            println("> $line")
            // Before the command runs, {last} in the rest of the line is replaced with the first
            // quoted argument of the latest script, such as a created file's path. Errors are
            // printed, preferring the cause so that the bridge method's own error shows through
            // reflective invoke, and the script goes on.
            try {
                when (words[0]) {
                    "share" -> shared = words.drop(1).map { File(it).absoluteFile }
                    "media" -> Device.setPhotoLibrary(File(words[1]).absoluteFile)
                    else -> perform(launched(), words[0], line.substringAfter(words[0]).trim().replace("{last}", lastAnswer()))
                }
            } catch (e: Throwable) {
                println("error: ${e.cause ?: e}")
            }
            // settle() needs a launched activity, so a line that runs before launch only reports.
            if (activity != null) settle()
            report()
        }
        // A script made only of share and media lines, or of no lines at all, still launches the
        // app once at the end.
        if (activity == null) {
            launched()
            settle()
            report()
        }
    }

    private fun launched(): MainActivity = activity ?: run {
        val context = RuntimeEnvironment.getApplication()
        val uris = shared.map { SharedFilesProvider.uriOf(it) }
        val intent = when (uris.size) {
            0 -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            1 -> Intent(Intent.ACTION_SEND).setType(Device.typeOf(shared[0])).putExtra(Intent.EXTRA_STREAM, uris[0])
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }.setClass(context, MainActivity::class.java)
        if (uris.isNotEmpty()) {
            // The URIs are also placed in ClipData together with the read-grant flag, so the app
            // can read them through the clip as well as through the extras.
            intent.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        println("launch: ${describe(intent)}")
        // setup() takes the activity through create, start and resume before it is stored.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { activity = it }
    }

    private fun perform(activity: MainActivity, command: String, rest: String) {
        // Commands reach the clients and the bridge that the app installed on its WebView through
        // the view's Robolectric shadow.
        val webView = activity.webView
        val shadow = shadowOf(webView)
        val args = if (rest.isEmpty()) emptyList() else rest.split(Regex("\\s+"))
        // loaded fires onPageFinished with the last loaded URL, and answer hands the rest of the
        // line to the latest script that has a result callback. wait advances the looper by
        // decimal seconds, so "wait 1.5" idles 1500 ms. get treats only OPTIONS as its own method,
        // sends anything else as GET and uses the last word as the path. back closes a showing
        // dialog first, else the activity.
        when (command) {
            "loaded" -> shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
            "answer" -> RecordingWebView.evaluated.lastOrNull { it.second != null }!!.second!!.onReceiveValue(rest)
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
            "call" -> call(shadow.getJavascriptInterface("app"), args[0], rest.substringAfter(args[0]).trim())
            "get" -> get(activity, if (args[0] == "OPTIONS") "OPTIONS" else "GET", args.last())
            "pick" -> pick(activity, args.map(Uri::parse))
            "input" -> input(webView, rest == "multiple")
            "no-apps" -> shadowOf(activity.application).checkActivities(true)
            "permit" -> permit(activity, args[0] == "yes")
            "tap" -> tap(activity, rest)
            "shot" -> shot(activity, File(rest))
            "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: activity.onBackPressed()
            else -> println("unknown command: $command")
        }
    }

    /** The first string that the last evaluated script hands the page, such as a created file's path. */
    private fun lastAnswer(): String =
        RecordingWebView.evaluated.lastOrNull()?.first?.let { Regex("\\('([^']*)'").find(it)?.groupValues?.get(1) } ?: ""

    /** Calls a method of the page's bridge; its last argument takes the rest of the line. */
    private fun call(api: Any, name: String, rest: String) {
        // Only methods marked @JavascriptInterface are considered, and when a name is overloaded
        // the first one found is used.
        val methods = api.javaClass.methods.filter { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
        val method = methods.firstOrNull() ?: return println("no bridge method $name")
        val count = method.parameterCount
        // The split limit is the parameter count, so the last argument keeps its spaces:
        // "saveString k a b" gives "k" and "a b".
        val words = if (count == 0) emptyList() else rest.split(Regex("\\s+"), count)
        val values = method.parameterTypes.mapIndexed { i, type ->
            val word = words.getOrElse(i) { "" }.replace("\\n", "\n").replace("\\\\", "\\")
            when (type) {
                // A boolean parameter is true only for "true" in any case, a string array is split
                // on commas, and every other parameter gets the plain string.
                Boolean::class.javaPrimitiveType -> word.toBoolean()
                Array<String>::class.java -> word.split(',').toTypedArray()
                else -> word
            }
        }
        val result = method.invoke(api, *values.toTypedArray())
        // Only a method that returns a value has its result printed.
        if (method.returnType != Void.TYPE) println("=> $result")
    }

    private fun get(activity: MainActivity, method: String, path: String) {
        val webView = activity.webView
        // The path is appended to the last loaded page URL, so it resolves the way the page's own
        // request would.
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl + path)
        // The app's WebViewClient answers the request; a null answer means the app leaves the
        // request to the WebView, which is printed as no response.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, Device.request(url, method))
            ?: return println("response: none")
        val bytes = response.data?.use { it.readBytes() } ?: ByteArray(0)
        // When the body decodes as a bitmap, its size is printed as well.
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { " image=${it.width}x${it.height}" } ?: ""
        println("response: ${response.statusCode} ${response.reasonPhrase} type=${response.mimeType} bytes=${bytes.size}$image")
        response.responseHeaders?.forEach { (key, value) -> println("  $key: $value") }
    }

    private fun pick(activity: MainActivity, uris: List<Uri>) {
        val request = pendingPick ?: return println("no picker is open")
        pendingPick = null
        // An empty list cancels the pick; otherwise the first URI becomes the data and every URI
        // goes into ClipData.
        if (uris.isEmpty()) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            return
        }
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** The page's `<input type=file>` is clicked: the WebView asks the app's WebChromeClient. */
    private fun input(webView: WebView, multiple: Boolean) {
        // The callback only prints what the app hands back, which is null when the choice was
        // cancelled.
        val callback = ValueCallback<Array<Uri>?> { println("input files: ${it?.toList()}") }
        println("handled: ${shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, Device.fileInput(multiple))}")
    }

    /** Answers the system's permission dialog, as it answers the app. */
    private fun permit(activity: MainActivity, granted: Boolean) {
        // Only a pending permission request is answered. Every name gets the same result, and
        // granted names are also granted on the application, so later permission checks agree with
        // the answer.
        val request = pendingPick?.takeIf { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            ?: return println("no permission was asked")
        pendingPick = null
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /** The view on top: a showing dialog's, else the activity's. */
    private fun screen(activity: MainActivity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun tap(activity: MainActivity, target: String) {
        val root = screen(activity)
        // A number taps that row of the first shown RecyclerView. Any other text taps the first
        // shown TextView with exactly that text, climbing to the nearest clickable parent so that
        // the row or button handles the click.
        val row = target.toIntOrNull()
        val view = if (row != null) {
            val list = find(root) { it is RecyclerView } as RecyclerView? ?: return println("no list on the screen")
            list.findViewHolderForAdapterPosition(row)?.itemView ?: return println("no row $row")
        } else {
            var found = find(root) { it is TextView && it.text.toString() == target } ?: return println("nothing shows '$target'")
            while (!found.isClickable && found.parent is View) found = found.parent as View
            found
        }
        view.performClick()
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        // The search is depth-first and tests a parent before its children; since isShown also
        // checks ancestors, nothing inside a hidden group can match.
        if (view.isShown && match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun shot(activity: MainActivity, file: File) {
        val root = screen(activity)
        // The top view is drawn at its current size into an ARGB bitmap, which is then written as
        // a PNG.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${root.width}x${root.height})")
    }

    /** Runs the main looper until the app's background work has ended and nothing is left to do. */
    private fun settle() {
        // The activity's lifecycleScope Job, whose active children are the app coroutines still
        // running.
        val work = activity!!.lifecycleScope.coroutineContext[Job]!!
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        var quiet = 0
        // The loop ends after three rounds in a row with no active child, or after 20 seconds.
        // Each round advances the looper by 1 ms and then sleeps 5 ms, giving work on other
        // threads time to post back.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(1))
            quiet = if (work.children.any { it.isActive }) 0 else quiet + 1
            Thread.sleep(5)
        }
    }

    private fun report() {
        val loads = RecordingWebView.loadedUrls
        while (loadsSeen < loads.size) println("load: ${loads[loadsSeen++]}")
        val scripts = RecordingWebView.evaluated
        while (scriptsSeen < scripts.size) println("js: ${scripts[scriptsSeen++].first}")
        // A started-for-result request is kept until it is answered, and a newer one replaces it.
        activity?.let { shadowOf(it).nextStartedActivityForResult }?.let { pendingPick = it }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // The loop prints every started intent and breaks when nextStartedActivity returns null.
        while (true) println("intent: ${describe(application.nextStartedActivity ?: break)}")
        val errors = ShadowLog.getLogsForTag("Srashes")
        while (errorsSeen < errors.size) println("reported: ${errors[errorsSeen++].throwable}")
        // Only the latest toast's text is printed, even when several toasts appeared since the
        // last report.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun describe(intent: Intent): String {
        // Builds one line from the action, type, data, stream extras, clip URIs and read grant,
        // and for a chooser adds the wrapped intent in braces by describing it recursively.
        val parts = mutableListOf(intent.action ?: "(no action)")
        intent.type?.let { parts += "type=$it" }
        intent.data?.let { parts += "data=$it" }
        @Suppress("DEPRECATION")
        intent.extras?.get(Intent.EXTRA_STREAM)?.let { parts += "streams=$it" }
        intent.clipData?.let { clip -> parts += "clip=" + (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
        if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) parts += "grant-read"
        @Suppress("DEPRECATION")
        (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { parts += "{ ${describe(it)} }" }
        return parts.joinToString(" ")
    }
}
