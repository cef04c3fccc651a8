package app.util

import androidx.appcompat.widget.TooltipCompat

import android.annotation.SuppressLint
import android.content.ContentResolver.SCHEME_CONTENT
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 앱 전체에서 사용하는 유틸리티 메서드 모음.
 */
@SuppressLint("PrivateApi")
abstract class AppUtils {

    abstract fun isReady(): Boolean

    abstract fun findViewById(id: Int): View

    companion object {

        var appContext: Context? = null

        lateinit var sharedPreferences: SharedPreferences

        @SuppressLint("ObsoleteSdkInt")
        fun isMediaUri(uri: Uri?) : Boolean =
                uri != null && SCHEME_CONTENT == uri.scheme && MediaStore.AUTHORITY == uri.authority

        fun newEmptyContext() : CompletableJob {
            return Job(null)
        }


        /**
         * Element의 키가 주어진 키와 같으면 해당 Element를, 아니면 null을 돌려줍니다.
         */
        fun CoroutineContext.Element.getElement(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
            if (this.key == key) this else null

        /**
         * Element의 키가 주어진 키와 같으면 빈 context를, 아니면 Element 자신을 돌려줍니다.
         */
        fun CoroutineContext.Element.minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            if (this.key == key) EmptyCoroutineContext else this

        /**
         * 해당 Element를 context에 붙입니다.
         */
        fun CoroutineContext.Element.plus(context: CoroutineContext): CoroutineContext = this + context



        /**
         * 해당 코루틴 Job 을 취소합니다.
         */
        fun cancelJob(context: CoroutineContext, cause: CancellationException) {
            // Only the Job element of the context is cancelled; a context with no Job is left
            // unchanged and nothing is thrown.
            context[Job]?.cancel(cause)
        }

        /**
         * 해당 코루틴 채널에서 메시지를 받아 collector로 내보냅니다.
         */
        suspend fun <E> consumeEach(collector: FlowCollector<E>, channel: ReceiveChannel<E>, cancelChannel: Boolean) {
            // Stays null on normal completion, so the finally block cancels the channel without a
            // cause.
            var cause: CancellationException? = null
            try {
                for (element in channel) collector.emit(element)
            } catch (e: Throwable) {
                if (cancelChannel) {
                    // A non-cancellation failure is wrapped in a CancellationException with the
                    // original error as its cause, because channel.cancel accepts only that type.
                    cause = e as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(e) }
                }
                // The original error is rethrown unchanged; cancelling the channel is only a side
                // effect.
                throw e
            } finally {
                // Runs on success and on failure, so with cancelChannel set the channel is always
                // cancelled once the loop ends.
                if (cancelChannel) channel.cancel(cause)
            }
        }
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
        fun Any?.throwIfFailure() {
            if (this is Result.Failure) throw exception
        }

        fun <T> failureOf(exception: Throwable): Result<T> {
            return Result.failure(exception)
        }

        // Murmur3 상수로 정수 해시 값을 섞습니다.
        fun Int.mixHash(): Int {
            // Multiplies in 64-bit Long and then truncates to Int, keeping the low 32 bits of the
            // product before the 15-bit rotation and the second multiply.
            return ((this * -862048943L).toInt().rotateLeft(15) * 461845907L).toInt()
        }

        // 디렉터리 안의 파일들을 재귀적으로 지웁니다. 디렉터리 자체는 지우지 않습니다.
        fun deleteRecursively(dir: File): Boolean {
            return if (dir.isDirectory) {
                // Every child is visited even after one fails, because the recursive call comes
                // before "&& acc". A null listFiles result, from an I/O error or a missing
                // permission, gives false.
                dir.listFiles()?.fold(true) { acc, c -> deleteRecursively(c) && acc } ?: false
            } else {
                // The result of delete() is ignored, so a file that could not be deleted still
                // counts as success.
                dir.delete()
                true
            }
        }

        fun removePreference(key : String) {
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }

        @SuppressLint("NewApi")
        fun setTooltip(view: View, tooltipText: CharSequence?) {
            // From API 26 the view's own tooltip support is used; below that the tooltip is
            // handled manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                view.tooltipText = tooltipText
            else {
                // Clears the pending tooltip if it belongs to this view, so it cannot appear after
                // the text changes.
                // Empty or null text removes the tooltip: an active one on this view is hidden and
                // the long-click and hover listeners are detached.
                TooltipCompat.setTooltipText(view, tooltipText)
            }
        }

        /**
         * Before API 26, log tags longer than 23 characters are truncated. For example,
         * "TRuntime." plus a 20-character identifier is 29 characters and is cut to 23.
         */
        fun tagFor(lastIdentifier: String): String =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ("TRuntime.$lastIdentifier").let { if (it.length > 23) it.substring(0, 23) else it }
            } else "TRuntime.$lastIdentifier"

        inline fun logFormatted(lastIdentifier: String, fmt: String, arg: Any?) {
            // The message is formatted only when DEBUG logging is enabled for the tag, and the
            // result is discarded.
            if (Log.isLoggable(
                    tagFor(lastIdentifier),
                    Log.DEBUG
                )
            ) {
                // 메시지는 포맷만 하고 로그로 출력하지 않습니다.
                java.lang.String.format(fmt, arg)
            }
        }

        /**
         * Returns whether tracing is enabled for the app.
         */
        var traceTag: Long = 0
        var isTagEnabledMethod: Method? = null

        fun isTraceEnabled(): Boolean {
            try {
                // Only the first call takes this path, while no method has been cached.
                // Trace.isEnabled exists only from API 29; on older systems the error falls
                // through to reflection.
                if (isTagEnabledMethod == null) return Trace.isEnabled()
            } catch (e: NoSuchMethodError) {
                // 리플렉션 방식으로 넘어갑니다.
            } catch (e: NoClassDefFoundError) {
                // 리플렉션 방식으로 넘어갑니다.
            }

            var isTagEnabled = false
            try {
                // The field and the method are looked up once and cached in traceTag and
                // isTagEnabledMethod for later calls.
                if (isTagEnabledMethod == null) {
                    val traceClass: Class<*> = Trace::class.java
                    val traceTagApp = traceClass.getField("TRACE_TAG_APP")
                    traceTag = traceTagApp.getLong(null)
                    isTagEnabledMethod =
                        traceClass.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }

                isTagEnabled = isTagEnabledMethod!!.invoke(null, traceTag) as Boolean
            } catch (e: Exception) {
                // Errors raised inside isTagEnabled are rethrown unchecked. Reflection lookup
                // failures are swallowed and the method returns false.
                if (e is InvocationTargetException) {
                    val cause: Throwable? = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
            }

            return isTagEnabled
        }
    }
}
