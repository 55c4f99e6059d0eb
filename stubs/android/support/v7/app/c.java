/*
 * Stand-in for the support library's AlertDialog under its shrunk name (android.support.v7.app.c),
 * with its builder c.a, as the screens call them. The build uses no AppCompat, so it hands on to
 * the platform's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button, with the platform's OK word. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button, with the platform's Cancel word. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Keeps the dialog cancelable with the back key. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
