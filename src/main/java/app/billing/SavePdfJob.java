/*
 * Coroutine body that decodes an encoded payload into bytes, writes them to the file that
 * FileHelpers.getOutputFile picks for the given name, and passes that file's URI string to the
 * callback. The callback gets one call per run: the URI, null when no output file is available, or
 * null after any throwable during decoding, writing or URI building. create copies every captured
 * value into a new instance.
 */
package app.billing;

import android.content.Context;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileOutputStream;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class SavePdfJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final Context $context;
  public final Function1 $fileNameCallback;
  public final String $fileName;
  public final String $value;

  public SavePdfJob(String value, Context context, String fileName, Function1 callback, Continuation completion) {
    super(2, completion);
    this.$value = value;
    this.$context = context;
    this.$fileName = fileName;
    this.$fileNameCallback = callback;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    String fileName = this.$fileName;
    Function1 callback = this.$fileNameCallback;
    return new SavePdfJob(this.$value, this.$context, fileName, callback, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((SavePdfJob) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Function1 callback = this.$fileNameCallback;
    ResultKt.throwOnFailure(result);
    try {
      // Decoding happens first, so a payload that fails to decode throws before any file is
      // opened.
      byte[] bytes = FileHelpers.decodeBytes(this.$value);
      Context $context = this.$context;
      String $name = this.$fileName;
      Intrinsics.checkNotNullParameter($context, "context");
      Intrinsics.checkNotNullParameter($name, "name");
      String uriString = null;
      // If getOutputFile returns null, nothing is written and the callback gets null.
      File appOutputCache = FileHelpers.getOutputFile($name);
      if (appOutputCache != null) {
        // Opening the stream this way truncates any existing file of the same name.
        FileOutputStream fileOutputStream = new FileOutputStream(appOutputCache);
        try {
          fileOutputStream.write(bytes);
        } catch (Throwable writeError) {
          // A write failure closes the stream with the error attached and rethrows to the outer
          // catch, so the callback gets null.
          FileHelpers.closeFinally(fileOutputStream, writeError);
          throw writeError;
        }
        fileOutputStream.close();
        // The stream is closed before the URI is built, so the file is complete by the time the
        // callback sees it.
        uriString = FileHelpers.getUriString($context, appOutputCache);
      }
      callback.invoke(uriString);
    } catch (Throwable error) {
      Srashes.u(error);
      callback.invoke(null);
    }
    return Unit.INSTANCE;
  }
}
