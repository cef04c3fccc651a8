/*
 * Runs as a coroutine body that deletes one named file inside the JS bridge's storage folder, then
 * tells the page through window.onStringDeleted with the quoted name and either null or the quoted
 * error message. The constructor captures the bridge and the name. create copies them into a fresh
 * instance for each start, and invoke chains create into invokeSuspend.
 */
package app.billing;

import com.microsoft.appcenter.srashes.Srashes;

import java.io.File;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DeleteStringJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final String $fileName;
  public final NativeJsApi this$0;

  public DeleteStringJob(NativeJsApi jsApi, String fileName, Continuation completion) {
    super(2, completion);
    this.this$0 = jsApi;
    this.$fileName = fileName;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new DeleteStringJob(this.this$0, this.$fileName, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((DeleteStringJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    String fileName = this.$fileName;
    NativeJsApi jsApi = this.this$0;
    // A failed resumption is rethrown before any file work. The body has no suspension points, so
    // it runs once from start to finish.
    ResultKt.throwOnFailure(result);
    try {
      File file = new File(jsApi.storageDir, fileName);
      // The File object is built first, but nothing touches the disk until resolveStorageFile
      // accepts the name. A null result throws into the catch, which still calls the page back,
      // passing the message.
      if (jsApi.resolveStorageFile(fileName) == null) throw new IllegalArgumentException("Outside the storage folder: " + fileName);
      if (file.exists()) {
        // A file that does not exist is not an error: the page still gets null as its error
        // argument.
        file.delete();
      }
      jsApi.evaluateJs("if (window.onStringDeleted) window.onStringDeleted(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", null);", null);
      return Unit.INSTANCE;
    } catch (Throwable error) {
      Srashes.u(error);
      jsApi.evaluateJs("if (window.onStringDeleted) window.onStringDeleted(" + NativeJsApi.quoteForJs(jsApi, fileName) + ", " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ");", null);
      return Unit.INSTANCE;
    }
  }
}
