/*
 * Coroutine body that opens the app's output folder in another app. It shares the folder through a
 * FileProvider whose authority is the package name plus ".provider", then starts a VIEW intent
 * typed as a document directory. Any failure is shown to the user through NativeJsApi.showError
 * with a fixed message; no result is sent to the page. create copies the captured context and
 * bridge into a new instance.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import files.FileHelpers;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OpenFilesAppJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final Context $context;
  public final NativeJsApi this$0;

  public OpenFilesAppJob(Context context, NativeJsApi jsApi, Continuation completion) {
    super(2, completion);
    this.$context = context;
    this.this$0 = jsApi;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new OpenFilesAppJob(this.$context, this.this$0, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((OpenFilesAppJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    NativeJsApi jsApi = this.this$0;
    ResultKt.throwOnFailure(result);
    try {
      Context context;
      File realPath = FileHelpers.getOutputDir();
      // If there is no output folder or no context, the job does nothing and shows no message.
      if (realPath != null && (context = this.$context) != null) {
        // getUriForFile throws when the folder lies outside the paths configured for that
        // provider. That error and a missing handler activity both end in the catch.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", realPath);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(268435457);
        intent.setDataAndType(uri, "vnd.android.document/directory");
        context.startActivity(intent);
      }
    } catch (Throwable error) {
      jsApi.showError("We weren't able to open the Files app. Please open it manually.", error);
    }
    return Unit.INSTANCE;
  }
}
