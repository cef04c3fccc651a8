/*
 * Coroutine body that turns an existing file path into a URI string with FileHelpers.getUriString
 * and hands it to the supplied callback. The callback gets one call per run: the URI on success,
 * or null after any throwable. create copies the captured path, context and callback into a new
 * instance for each start.
 */
package app.billing;

import android.content.Context;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class FinishFileJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final String $realPath;
  public final Context $context;
  public final Function1 $printFileCallback;

  public FinishFileJob(String realPath, Context context, Function1 callback, Continuation completion) {
    super(2, completion);
    this.$realPath = realPath;
    this.$context = context;
    this.$printFileCallback = callback;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    Context context = this.$context;
    Function1 callback = this.$printFileCallback;
    return new FinishFileJob(this.$realPath, context, callback, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((FinishFileJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Function1 callback = this.$printFileCallback;
    ResultKt.throwOnFailure(result);
    try {
      // No existence check is made here. Any throwable while building the File or the URI ends in
      // the catch.
      File file = new File(this.$realPath);
      String uri = FileHelpers.getUriString(this.$context, file);
      callback.invoke(uri);
    } catch (Throwable error) {
      Srashes.u(error);
      // Because the callback is also called on failure, callers can treat null as the failure
      // signal instead of waiting indefinitely.
      callback.invoke(null);
    }
    return Unit.INSTANCE;
  }
}
