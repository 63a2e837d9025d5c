package com.valmelin.weather.widget.radar.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import simple.weather.forecastandradar.R;

/**
 * Drawer links that leave the app: share, the store pages and the problem report mail.
 */
public class ActionLinks {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_share_app)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.lbl_share_via)));
    }

    /** The store's list of the publisher's apps. */
    public static void openMoreApps(Context context) {
        openStore(context, "market://search?q=pub:" + Uri.encode(context.getString(R.string.app_name)));
    }

    /** The store page of the paid version. */
    public static void getFullVersion(Context context) {
        openStore(context, "market://details?id=" + context.getString(R.string.full_version_package));
    }

    /** A mail to fill in, carrying the app version and the device. */
    public static void reportProblem(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem) + " - " + context.getString(R.string.app_name) + " " + version);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.lbl_report_problem)));
    }

    private static void openStore(Context context, String uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
