package com.valmelin.weather.widget.radar.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Some phone makers stop apps from starting in the background unless the user allows it in their
 * own auto-start screen. This finds and opens that screen.
 */
public class AutoStartUtils {

    /** Told whether a maker's auto-start screen was opened. */
    public interface AutoStartListener {
        void onAutoStartSettingsOpened(boolean opened);
    }

    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    /** True when this phone has a maker's auto-start screen. */
    public static boolean shouldCheckAutoStart(Context context) {
        return findAutoStartIntent(context) != null;
    }

    public static void openAutoStartSettings(Context context, AutoStartListener listener) {
        Intent intent = findAutoStartIntent(context);
        if (intent != null) {
            context.startActivity(intent);
        }
        if (listener != null) {
            listener.onAutoStartSettingsOpened(intent != null);
        }
    }

    private static Intent findAutoStartIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
