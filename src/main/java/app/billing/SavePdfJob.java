package app.billing;

import android.content.Context;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;
import java.io.FileOutputStream;

public final class SavePdfJob extends s2.g_2 implements x2.p_2 {
  public final Context $context;
  public final x2.l_2 $fileNameCallback;
  public final String $fileName;
  public final String $value;

  public SavePdfJob(String value, Context context, String fileName, x2.l_2 callback, q2.e_2 completion) {
    super(2, completion);
    this.$value = value;
    this.$context = context;
    this.$fileName = fileName;
    this.$fileNameCallback = callback;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    String fileName = this.$fileName;
    x2.l_2 callback = this.$fileNameCallback;
    return new SavePdfJob(this.$value, this.$context, fileName, callback, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((SavePdfJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    x2.l_2 callback = this.$fileNameCallback;
    k2.d_2.u(result);
    try {
      byte[] bytes = FileHelpers.decodeBytes(this.$value);
      Context $context = this.$context;
      String $name = this.$fileName;
      j0.G_2.h($context, "context");
      j0.G_2.h($name, "name");
      String uriString = null;
      File appOutputCache = FileHelpers.getOutputFile($name);
      if (appOutputCache != null) {
        FileOutputStream fileOutputStream = new FileOutputStream(appOutputCache);
        fileOutputStream.write(bytes);
        fileOutputStream.close();
        uriString = FileHelpers.getUriString($context, appOutputCache);
      }
      callback.i(uriString);
    } catch (Throwable error) {
      Srashes.u(error);
      callback.i(null);
    }
    return n2.g_2.a;
  }
}
