/*
 * Reads one named file from the JS bridge's storage folder as UTF-8 text and passes it, quoted for
 * JavaScript, to window.onStringLoaded along with the quoted name. A file that does not exist and
 * a failure both reach the page as a null second argument. The failure path also passes the error
 * to Srashes.u first. The coroutine returns Unit on both paths.
 */
package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileInputStream;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

public final class LoadStringJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final NativeJsApi this$0;
  public final String $fileName;

  public LoadStringJob(NativeJsApi jsApi, String fileName, Continuation completion) {
    super(2, completion);
    this.this$0 = jsApi;
    this.$fileName = fileName;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new LoadStringJob(this.this$0, this.$fileName, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((LoadStringJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    String fileName = this.$fileName;
    NativeJsApi jsApi = this.this$0;
    ResultKt.throwOnFailure(result);
    try {
      File file = new File(jsApi.storageDir, fileName);
      // The name is checked with resolveStorageFile before any file is opened. A null result
      // throws into the catch, and the page receives null.
      if (jsApi.resolveStorageFile(fileName) == null) throw new IllegalArgumentException("Outside the storage folder: " + fileName);
      String quoteForJs;
      // A file that does not exist yields the bare JavaScript literal null, not a quoted string.
      // The page therefore sees null rather than an empty string.
      if (file.exists()) {
        FileInputStream stream = new FileInputStream(file);
        String content;
        try {
          content = new String(ByteStreamsKt.readBytes(stream), Charsets.UTF_8);
        } catch (Throwable readError) {
          FileHelpers.closeFinally(stream, readError);
          throw readError;
        }
        FileHelpers.closeFinally(stream, null);
        quoteForJs = NativeJsApi.quoteForJs(jsApi, content);
      } else {
        quoteForJs = "null";
      }
      jsApi.evaluateJs("if (window.onStringLoaded) window.onStringLoaded(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", " + quoteForJs + ");", null);
      return Unit.INSTANCE;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringLoaded) window.onStringLoaded(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", null);", null);
      return Unit.INSTANCE;
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
