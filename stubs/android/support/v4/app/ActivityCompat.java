// Stand-in for android.support.v4.app.ActivityCompat: runtime permission requests through the framework.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Results go to the activity's own onRequestPermissionsResult, while the support class hands them
 * only to an activity implementing OnRequestPermissionsResultCallback.
 */
public class ActivityCompat {
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before API 23 permissions are granted at install: report the install-time state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid())
                            == PackageManager.PERMISSION_GRANTED ? PackageManager.PERMISSION_GRANTED
                            : PackageManager.PERMISSION_DENIED;
                }
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
