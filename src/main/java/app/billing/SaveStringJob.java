/*
 * Writes a string as UTF-8 to a named file in the JS bridge's storage folder. It reports to the
 * page through window.onStringSaved with the quoted name and either null or the quoted error
 * message. Any throwable is caught and reported, including a name that resolveStorageFile rejects.
 * The job returns Unit on both paths.
 */
package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

public final class SaveStringJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final String $fileName;
  public final String $value;
  public final NativeJsApi this$0;

  public SaveStringJob(NativeJsApi nativeJsApi, String fileName, String value, Continuation completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
    this.$fileName = fileName;
    this.$value = value;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new SaveStringJob(this.this$0, this.$fileName, this.$value, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((SaveStringJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    String fileName = this.$fileName;
    NativeJsApi jsApi = this.this$0;
    ResultKt.throwOnFailure(result);
    try {
      File file = new File(jsApi.storageDir, fileName);
      // The name is checked before anything is deleted or created, so a rejected name leaves the
      // folder untouched.
      if (jsApi.resolveStorageFile(fileName) == null) throw new IllegalArgumentException("Outside the storage folder: " + fileName);
      if (file.exists()) {
        // An existing file is deleted before the new stream opens. After this point, the old
        // content is gone even if the write below fails.
        file.delete();
      }
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      String value = this.$value;
      try {
        Charset charset = Charsets.UTF_8;
        // An empty value writes a zero-length file rather than skipping the write.
        byte[] bytes = value.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        fileOutputStream.write(bytes);
      } catch (Throwable writeError) {
        FileHelpers.closeFinally(fileOutputStream, writeError);
        // A write failure closes the stream with the error passed along and rethrows to the outer
        // catch, which reports the message to the page.
        throw writeError;
      }
      FileHelpers.closeFinally(fileOutputStream, null);
      // Success is reported only after the stream has been closed.
      jsApi.evaluateJs("if (window.onStringSaved) window.onStringSaved(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", null);", null);
      return Unit.INSTANCE;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringSaved) window.onStringSaved(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ");", null);
      return Unit.INSTANCE;
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
