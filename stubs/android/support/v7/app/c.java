// Stand-in for android.support.v7.app.c (obfuscated AlertDialog) and its builder c.a; builds a real android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Title. */
        public a a(int titleId) {
            title = context.getString(titleId);
            return this;
        }

        /** Message. */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Positive button with the default label. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveText = context.getString(android.R.string.ok);
            positiveListener = listener;
            return this;
        }

        /** Negative button with the default label. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeText = context.getString(android.R.string.cancel);
            negativeListener = listener;
            return this;
        }

        /** Cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Create. */
        public c c() {
            c dialog = new c(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
