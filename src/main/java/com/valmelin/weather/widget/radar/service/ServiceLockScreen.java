/*
 * Registers a screen-off receiver when created and keeps it until destroyed. Each screen-off adds
 * a full-screen overlay window with the current time in the user's time pattern and, when stored
 * weather exists, the temperature and address. lockView is the only state: it is set when the
 * overlay is built and cleared on removal. That keeps a repeated screen-off from stacking a second
 * overlay and keeps removal from running twice.
 */
package com.valmelin.weather.widget.radar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.weather.WeatherEntity;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;

import simple.weather.forecastandradar.R;

/**
 * The weather lock screen: while running, each time the screen goes off it lays a full-screen
 * overlay with the time and the current weather over the phone. Its unlock button removes the
 * overlay and sends the unlock broadcast the drawers listen for.
 */
public class ServiceLockScreen extends Service {
    /**
     * Action of the broadcast sent after the user unlocks; receivers must register for this exact
     * string.
     */
    public static final String ACTION_UNLOCK = "simple.weather.forecastandradar.weather.unlock";
    private View lockView;

    /**
     * Registered at runtime in onCreate, because the system delivers screen-off broadcasts only to
     * receivers registered that way.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockScreen();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, so onCreate
        // registers the screen-off receiver again.
        return START_STICKY;
    }

    private void showLockScreen() {
        // Screen-off can fire again while the overlay is still up; without this check a second
        // overlay would be added and the reference to the first would be lost.
        if (lockView != null) return;
        lockView = LayoutInflater.from(this).inflate(R.layout.view_lock_screen, null);
        ((TextView) lockView.findViewById(R.id.tv_lock_time)).setText(
                DateFormat.format(WeatherUtils.getTimePattern(this), System.currentTimeMillis()));
        Address address = NotificationHelper.getNotificationAddress(this);
        WeatherEntity weather = NotificationHelper.getNotificationWeather(this, address);
        // Without stored weather, the weather line keeps whatever text the layout itself gives it.
        if (weather != null && weather.getCurrently() != null) {
            ((TextView) lockView.findViewById(R.id.tv_lock_weather)).setText(
                    NotificationHelper.formatTemperature(this, weather.getCurrently().getTemperature()) + "  " + address.getFormatted_address());
        }
        lockView.findViewById(R.id.btn_unlock).setOnClickListener(v -> unlock());
        // Android 8 (API 26) and later refuse TYPE_PHONE for apps and require
        // TYPE_APPLICATION_OVERLAY; both types need the draw-over-other-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Fills the whole screen and is opaque; FLAG_SHOW_WHEN_LOCKED lets the window appear above
        // the keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.OPAQUE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(lockView, params);
    }

    private void unlock() {
        // The overlay is taken down before the unlock broadcast goes out, so listeners act after
        // it is already gone.
        removeLockScreen();
        sendBroadcast(new Intent(ACTION_UNLOCK));
    }

    /**
     * Does nothing when no overlay is attached, so both unlock and onDestroy can call it.
     */
    private void removeLockScreen() {
        if (lockView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(lockView);
            lockView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and removes any overlay, so no window or receiver outlives the
        // service.
        unregisterReceiver(screenOffReceiver);
        removeLockScreen();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
