package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * STAND-IN for the short names the screens call the support library's AlertDialog by. The served
 * support library has only the long names, so this hands each call on to AlertDialog.Builder.
 */
public final class c {
    private c() {
    }

    /**
     * The dialog builder.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The user may cancel the dialog with Back or a touch outside. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Builds the dialog. */
        public Dialog b() {
            return builder.create();
        }
    }
}
