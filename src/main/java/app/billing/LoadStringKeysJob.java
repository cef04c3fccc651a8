/*
 * Lists the entry names of the JS bridge's storage folder and passes them to
 * window.onStringKeysLoaded as a JavaScript array literal, with null as the error. A failure sends
 * an empty array and the quoted message, and is then rethrown.
 */
package app.billing;

import com.microsoft.appcenter.srashes.Srashes;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LoadStringKeysJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final NativeJsApi this$0;

  public LoadStringKeysJob(NativeJsApi nativeJsApi, Continuation completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new LoadStringKeysJob(this.this$0, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((LoadStringKeysJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    NativeJsApi jsApi = this.this$0;
    ResultKt.throwOnFailure(result);
    try {
      // File.list returns null when the folder cannot be listed; that case is handled like an
      // empty folder.
      String[] list = jsApi.storageDir.list();
      // An absent or empty listing becomes []. Otherwise the names are joined with a
      // quote-comma-quote separator inside [" and "], so the names a and b become ["a", "b"]. The
      // limit of -1 means every name is included.
      jsApi.evaluateJs("if (window.onStringKeysLoaded) window.onStringKeysLoaded(" + ((list == null || !(list.length != 0)) ? "[]" : ArraysKt.joinToString(list, "\", \"", "[\"", "\"]", -1, "...", null)) + ", null)", null);
      return Unit.INSTANCE;
    } catch (Throwable error) {
      Srashes.u(error);
      // Unlike the other storage jobs, this one rethrows after notifying the page, so its
      // coroutine also completes with the error.
      jsApi.evaluateJs("if (window.onStringKeysLoaded) window.onStringKeysLoaded([], " + NativeJsApi.quoteForJs(jsApi, error.getMessage()) + ")", null);
      throw error;
    }
  }
}
