package app

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.visualwatermark.visualwatermark.MainActivity
import host.Device
import host.RecordingWebView
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launches MainActivity as Android does, and lets its background work finish between steps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    /**
     * Set by launch. A test that skips launch must not touch webView or api.
     */
    lateinit var activity: MainActivity
    val webView get() = activity.webView
    val api get() = webView.jsApi

    @Before
    fun setUpDevice() {
        Device.setUp()
        RecordingWebView.evaluated.clear()
        RecordingWebView.loadedUrls.clear()
        // FileProvider keeps its roots in a static cache, while each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun launch(intent: Intent? = null): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        return activity
    }

    /** Runs the main looper until no coroutine of the activity is active. */
    fun settle() {
        // The children of this job are the coroutines the activity launched, such as purchase
        // loading.
        val work = activity.lifecycleScope.coroutineContext[Job]!!
        // Gives up after ten seconds instead of hanging a test.
        val deadline = System.currentTimeMillis() + 10_000
        // Needs three quiet rounds in a row, because a finishing coroutine can post main-thread
        // work that starts another.
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            quiet = if (work.children.any { it.isActive }) 0 else quiet + 1
            // Gives work on Dispatchers.IO time to run on its own threads between looper rounds.
            Thread.sleep(5)
        }
    }

    /** The scripts evaluated since the last call. */
    fun scripts(): List<String> = synchronized(RecordingWebView.evaluated) {
        // Reads and clears under the lock, so a script added in between is not lost.
        RecordingWebView.evaluated.map { it.first }.also { RecordingWebView.evaluated.clear() }
    }

    fun pageLoaded() {
        // Calls onPageFinished directly, because the shadow web view never finishes a load itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        settle()
    }
}
