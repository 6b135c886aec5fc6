// Stand-in for android.support.v7.app.c (obfuscated AlertDialog) and its builder c.a; builds a real android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** AlertDialog.Builder under the obfuscated names, creating a {@link c}. */
    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        @Override
        public a a(int titleId) {
            super.a(titleId);
            return this;
        }

        @Override
        public a b(String message) {
            super.b(message);
            return this;
        }

        @Override
        public a a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public a a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        @Override
        public a a(DialogInterface.OnCancelListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public c c() {
            return apply(new c(context));
        }
    }
}
