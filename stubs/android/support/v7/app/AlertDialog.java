// Stand-in for android.support.v7.app.AlertDialog and its Builder (obfuscated a/b/c names and plain ones); builds a real android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title. */
        public Builder a(int titleId) {
            return a(context.getString(titleId));
        }

        /** Title. */
        public Builder a(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return a(titleId);
        }

        /** Message. */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(String message) {
            return b(message);
        }

        /** Content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder setView(View view) {
            return a(view);
        }

        /** Positive button with the default label. */
        public Builder a(DialogInterface.OnClickListener listener) {
            return a(context.getString(android.R.string.ok), listener);
        }

        /** Labelled positive button. */
        public Builder a(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** Negative button with the default label. */
        public Builder b(DialogInterface.OnClickListener listener) {
            return b(context.getString(android.R.string.cancel), listener);
        }

        /** Labelled negative button. */
        public Builder b(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Cancel listener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        /** Create. */
        public AlertDialog c() {
            return apply(new AlertDialog(context));
        }

        /** Gives the dialog what was set on this builder. */
        <D extends AlertDialog> D apply(D dialog) {
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        public AlertDialog create() {
            return c();
        }
    }
}
