// Stand-in for the obfuscated android.support.v4.content class whose checkSelfPermission is ContextCompat's.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
