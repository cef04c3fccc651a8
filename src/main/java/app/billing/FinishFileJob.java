package app.billing;

import android.content.Context;

import com.microsoft.appcenter.srashes.Srashes;

import files.FileHelpers;

import java.io.File;

public final class FinishFileJob extends s2.g_2 implements x2.p_2 {
  public final String $realPath;
  public final Context $context;
  public final x2.l_2 $printFileCallback;

  public FinishFileJob(String realPath, Context context, x2.l_2 callback, q2.e_2 completion) {
    super(2, completion);
    this.$realPath = realPath;
    this.$context = context;
    this.$printFileCallback = callback;
  }

  @Override
  public final q2.e_2 b(Object value, q2.e_2 completion) {
    Context context = this.$context;
    x2.l_2 callback = this.$printFileCallback;
    return new FinishFileJob(this.$realPath, context, callback, completion);
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    return ((FinishFileJob) b((F2.t_2) scope, (q2.e_2) continuation)).f(n2.g_2.a);
  }

  @Override
  public final Object f(Object result) {
    x2.l_2 callback = this.$printFileCallback;
    k2.d_2.u(result);
    try {
      File file = new File(this.$realPath);
      String uri = FileHelpers.getUriString(this.$context, file);
      callback.i(uri);
    } catch (Throwable error) {
      Srashes.u(error);
      callback.i(null);
    }
    return n2.g_2.a;
  }
}
