// Stand-in for the support library's PermissionCompat (not served by any registry here): hands
// on to androidx.core's ContextCompat, which does the same check.
package support.core.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionCompat {
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
