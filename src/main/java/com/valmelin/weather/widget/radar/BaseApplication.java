/*
 * Sets up process-wide state when Android creates the app. It keeps itself as a static instance
 * and lazily builds one Volley request queue. On creation it registers the widget job creator,
 * sets private preference mode, schedules news, restores widget state and refreshes widgets. It
 * also holds a static initialized flag that other code sets and reads through three static
 * methods.
 */
package com.valmelin.weather.widget.radar;

import android.os.Build;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.job.WidgetJobCreator;
import com.valmelin.weather.widget.radar.news.WeatherNewsPreference;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.widgets.WidgetStateHelper;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();

    private static BaseApplication instance;
    public static boolean debugEnabled;
    private RequestQueue requestQueue;
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized() {
        initialized = true;
    }

    public static void markUninitialized() {
        initialized = false;
    }

    /**
     * Synchronized so concurrent first callers get one object. After onCreate it returns the
     * application object stored there; before that it makes and stores a new one.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Built on first use with the application context, then reused by every later call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every queued request carries a tag that
        // Volley's cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the early return, so getInstance returns this object even when the process
        // is about to be killed.
        instance = this;

        //kill app when re-install
        if (killIfReplacing()) return;


        JobManager.create(this).addJobCreator(new WidgetJobCreator());

        // Set before the preference-backed calls that follow.
        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);
        WeatherNewsPreference.initialize(this);
        WeatherNewsPreference.scheduleNews(this);
        WidgetStateHelper.restoreState(this);
        WeatherUtils.updateWidgets(this);


        // The ongoing notification is started here only below Android O and only when its
        // preference is on; on O and later this method shows nothing.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                NotificationHelper.showOngoingNotification(this);
        }

    }

    private boolean killIfReplacing() {
        // Null resources are taken as the app being replaced during reinstall. The process kills
        // itself and onCreate stops before any setup.
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }
}
