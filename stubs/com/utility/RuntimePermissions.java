package com.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/*
 * Stand-in for the small "com.utility" helper library the app was built with (no registry serves
 * it): the "draw over other apps" permission check and request.
 */
public class RuntimePermissions {

    /** Request code of the overlay settings screen; the caller's onActivityResult matches it. */
    private static final int REQUEST_CODE_OVERLAY = 1102;

    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY);
    }
}
