/*
 * Coroutine body that starts a VIEW intent for any image type from the JS API's context, so
 * whichever app handles images is opened. A null context makes the job do nothing. Any throwable
 * while starting the activity is shown through showError with a fixed message. The job always
 * returns Unit.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OpenPhotosAppJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final NativeJsApi this$0;

  public OpenPhotosAppJob(NativeJsApi nativeJsApi, Continuation completion) {
    super(2, completion);
    this.this$0 = nativeJsApi;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new OpenPhotosAppJob(this.this$0, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((OpenPhotosAppJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    NativeJsApi jsApi = this.this$0;
    ResultKt.throwOnFailure(result);
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.setType("image/*");
      intent.setFlags(268435456);
      // getContext may return null. In that case no intent is started and no message appears.
      Context context = jsApi.getContext();
      if (context != null) {
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("We weren't able to open the gallery app. Please open it manually.", error);
    }
    return Unit.INSTANCE;
  }
}
