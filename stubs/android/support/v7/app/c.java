/*
 * A small stand-in for an obfuscated support-library class that can't be had (appcompat's
 * AlertDialog and its Builder under their shrunk names). It keeps the names the app calls and
 * hands on to the platform's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

  private c() {
  }

  /**
   * What a dialog is built from: {@code a} is the context, {@code f} the title.
   */
  public static class Params {
    public final Context a;
    public CharSequence f;

    Params(Context context) {
      a = context;
    }
  }

  /**
   * The dialog builder. The buttons get the platform's OK and Cancel labels.
   */
  public static class a_2 {
    public final Params a;
    private CharSequence message;
    private View view;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;

    public a_2(Context context) {
      a = new Params(context);
    }

    /** Sets the message. */
    public a_2 b(CharSequence message) {
      this.message = message;
      return this;
    }

    /** Sets the listener of the positive (or only) button, labelled OK. */
    public a_2 a(DialogInterface.OnClickListener listener) {
      positiveListener = listener;
      return this;
    }

    /** Sets the listener of the negative button, labelled Cancel; without it there is none. */
    public a_2 b(DialogInterface.OnClickListener listener) {
      negativeListener = listener;
      return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
      cancelListener = listener;
      return this;
    }

    /** Sets the dialog's content view. */
    public a_2 a(View view) {
      this.view = view;
      return this;
    }

    /** Builds the dialog with the platform builder. */
    public AlertDialog a() {
      AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
      if (null != a.f) {
        builder.setTitle(a.f);
      }
      if (null != message) {
        builder.setMessage(message);
      }
      if (null != view) {
        builder.setView(view);
      }
      builder.setPositiveButton(android.R.string.ok, positiveListener);
      if (null != negativeListener) {
        builder.setNegativeButton(android.R.string.cancel, negativeListener);
      }
      if (null != cancelListener) {
        builder.setOnCancelListener(cancelListener);
      }
      return builder.create();
    }
  }
}
