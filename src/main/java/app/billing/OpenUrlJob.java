/*
 * Coroutine body that opens the given URL string with a VIEW intent from the JS API's context. It
 * adds one extra flag when the URL is a content URI, and shows a message naming the URL if
 * anything throws. A null context makes it do nothing.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OpenUrlJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final String $url;
  public final NativeJsApi this$0;

  public OpenUrlJob(NativeJsApi jsApi, String url, Continuation completion) {
    super(2, completion);
    this.$url = url;
    this.this$0 = jsApi;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    String url = this.$url;
    return new OpenUrlJob(this.this$0, url, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((OpenUrlJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    NativeJsApi jsApi = this.this$0;
    String url = this.$url;
    ResultKt.throwOnFailure(result);
    try {
      Intent intent = new Intent("android.intent.action.VIEW");
      // Uri.parse does not validate the string. A malformed URL or one no app can handle shows up
      // only when startActivity throws, and ends in showError.
      intent.setData(Uri.parse(url));
      // The check is case-sensitive and matches only the content: prefix. Other schemes get no
      // extra flag.
      if (url.startsWith("content:")) {
        intent.addFlags(1);
      }
      Context context = jsApi.getContext();
      if (context != null) {
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("Unfortunately, we weren't able to open the url '" + url + "'.", error);
    }
    return Unit.INSTANCE;
  }
}
