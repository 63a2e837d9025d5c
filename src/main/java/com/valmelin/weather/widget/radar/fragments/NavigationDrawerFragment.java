/*
 * Builds the navigation drawer panel for MainActivity. It wires each drawer row to navigation,
 * external links and settings dialogs, and binds five toggle buttons to stored flags for lock
 * screen, daily notification, ongoing notification, weather news and dark background. The toggles
 * are resynced from storage in onResume, on the unlock broadcast and through the lock-settings
 * callback. The ignoreToggleChanges and ignoreOngoingToggle flags let those programmatic updates
 * through without repeating the toggles' side effects. The language row first resolves a country
 * code on an io thread, then shows a language list, and restarts the main activity after a new
 * choice. setupDrawer supplies the static drawerLayout and drawerView that closeDrawer and
 * selectItem use.
 */
package com.valmelin.weather.widget.radar.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.weather.widget.radar.AppConfig;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.helper.AutoStartHelper;
import com.valmelin.weather.widget.radar.network.HttpRequester;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.news.WeatherNewsPreference;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.util.ActionLinks;
import com.valmelin.weather.widget.radar.util.AutoStartUtils;
import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.util.NotificationAccess;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.weather.listener.LockSettingsListener;
import com.valmelin.weather.widget.radar.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import simple.weather.forecastandradar.R;

public class NavigationDrawerFragment extends WeatherFragment implements View.OnClickListener, LockSettingsListener {

    /**
     * Static, so every instance of this fragment shares the drawer view and layout that the latest
     * setupDrawer call stored; closeDrawer and selectItem skip closing while drawerLayout is still
     * null.
     */
    public static View drawerView;
    public static DrawerLayout drawerLayout;
    /**
     * Created in setupDrawer; onOptionsItemSelected dereferences it, so setupDrawer has to run
     * before menu items are dispatched here.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private View rootView;
    private MainActivity hostActivity;
    /**
     * Loaded in onCreate from the default preferences key navigation_drawer_learned, and set and
     * persisted the first time the drawer opens.
     */
    private boolean userLearnedDrawer;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Drawer positions as onClick uses them: 1 is home and 0 is location; saved and restored
     * across recreation under selected_navigation_drawer_position.
     */
    private int selectedPosition = 1;
    /**
     * Starts true so the ongoing-notification listener ignores the setChecked calls made during
     * setupViews; enableToggleListeners clears it 1000 ms later.
     */
    private boolean ignoreOngoingToggle = true;
    private NotificationAccess notificationChecker;
    private LinearLayout rateLayout;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    /**
     * One-shot guard read only by onLockScreenToggled, which consumes it by resetting it to false;
     * callers that set it also clear it themselves, because an unchanged toggle fires no callback.
     */
    private boolean ignoreToggleChanges = false;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton weatherNewsToggle;
    private ToggleButton darkBackgroundToggle;
    private LockSettingsListener settingsListener;
    private String lockSource;
    /**
     * Hidden by hideFullVersionButton when AppConfig.isFullVersion is set.
     */
    private View fullVersionView;
    /**
     * Holds the ButterKnife binding made in onCreateView and released in onDestroyView, after
     * which the two bound fields are null.
     */
    Unbinder unbinder;
    @BindView(R.id.ll_auto_start_manager)

    LinearLayout llAutoStartManager;
    /**
     * Resyncs the lock-screen and daily-notification toggles from storage when the unlock
     * broadcast arrives. The flag is cleared after the resync, as in onResume, because a toggle
     * that already matches fires no change callback to consume it.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            ignoreToggleChanges = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreToggleChanges = false;
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * onLockScreenToggled and the lock-screen turn-off dialog call this listener without a null
     * check, so it has to be set before the user can change the lock-screen toggle.
     */
    public void setSettingsListener(LockSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        ignoreToggleChanges = true;
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        weatherNewsToggle.setChecked(WeatherNewsPreference.isEnabled(getContext()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        ignoreToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationAccess(getContext());
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the position written in onSaveInstanceState. With no saved state the default of 1
            // (home) is kept.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = (MainActivity) getActivity();
        // Registered on the activity reference kept in hostActivity, and unregistered through
        // that same reference in onDestroy(). Registration and unregistration must stay paired.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("simple.weather.forecastandradar.weather.unlock"));
        setHasOptionsMenu(true);
        // Balanced by the unregister in onDestroy(). Leaving either out would keep delivering events to a
        // dead fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (weatherNewsToggle != null) {
                weatherNewsToggle.setChecked(WeatherNewsPreference.isEnabled(getContext()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);
        setupViews();
        hostActivity.setLockStateListener(this);
        return rootView;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void setupViews() {
        TextView versionLbl = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the label keeps its layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            versionLbl.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception ignored) {
        }

        LinearLayout navigationLayout = rootView.findViewById(R.id.llNavigation);
        LinearLayout homeLayout = rootView.findViewById(R.id.llHome);
        LinearLayout shareLayout = rootView.findViewById(R.id.llShare);
        LinearLayout reportLayout = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout moreAppLayout = rootView.findViewById(R.id.llMoreApp);
        LinearLayout locationLayout = rootView.findViewById(R.id.llLocation);
        LinearLayout fullVersionLayout = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout weatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout widgetGuide = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout unitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout languageSettings = rootView.findViewById(R.id.ll_languages_settings);
        rateLayout = rootView.findViewById(R.id.llRate);
        // The dark-background row is hidden, but its toggle is still wired below and resynced in
        // onResume.
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);
        // The auto-start row starts hidden; showAutoStartManager reveals it and
        // updateAutoStartVisibility hides it again.
        rlAutoStartManager.setVisibility(View.GONE);
        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);

        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

        // The radar row is only offered from Android 5.0 (API 21) up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) weatherRadar.setVisibility(View.GONE);

        locationLayout.setOnClickListener(this);
        navigationLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        fullVersionLayout.setOnClickListener(this);
        weatherRadar.setOnClickListener(this);
        widgetGuide.setOnClickListener(this);
        unitSettings.setOnClickListener(this);
        languageSettings.setOnClickListener(this);
        rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);

        // The alarm toggle only accepts taps while notifications are enabled. The checked state
        // set on the ongoing toggle here is replaced two lines later by the stored
        // KEY_NOTIFICATION_ONGOING value.
        if (notificationChecker.areNotificationsEnabled()) {
            alarmToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        lockScreenToggle.setOnCheckedChangeListener(this::onLockScreenToggled);


        alarmToggle.setOnCheckedChangeListener(this::onDailyNotificationToggled);

        ongoingNotificationToggle.setOnCheckedChangeListener(this::onOngoingNotificationToggled);

        weatherNewsToggle.setOnCheckedChangeListener(this::onWeatherNewsToggled);

        darkBackgroundToggle.setOnCheckedChangeListener(this::onDarkBackgroundToggled);

        hideFullVersionButton();
        // While ignoreOngoingToggle is true, the ongoing-notification listener returns early. It
        // becomes false 1000 ms after setup, so state restored in the meantime never shows or
        // cancels the notification.
        new Handler().postDelayed(this::enableToggleListeners, 1000);
    }

    /**
     * When the guard flag is set, one change is swallowed and the flag is cleared. Turning off
     * only opens a confirmation dialog; storage changes when the user confirms. Turning on with
     * overlay permission saves the flag, notifies settingsListener and starts the service. Without
     * permission, the guard is armed and the permission screen is requested, so the next
     * lock-toggle change is not read as a new request. All unguarded paths end by asking
     * MainActivity to recheck the auto-start row.
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreToggleChanges) {
            ignoreToggleChanges = false;
            return;
        }

        if (!isChecked) {
            showLockScreenOffDialog();
        } else {
            if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                settingsListener.onLockSettingsChanged(true, "LOCK_SETTINGS");
                startLockScreenService();
            } else {
                ignoreToggleChanges = true;
                RuntimePermissions.requestOverlayPermission(getActivity());
            }
        }
        ((MainActivity) getContext()).checkAutoStartManager();
    }

    /**
     * This listener has no guard flag. Any programmatic setChecked that changes the state, as in
     * onResume() or the unlock receiver, also schedules or cancels the daily notification.
     */
    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        // With notifications disabled, only a toast is shown. The toggle keeps its new position
        // and the stored value is unchanged.
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationHelper.scheduleDailyNotification(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationHelper.cancelDailyNotification(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
            ((MainActivity) getContext()).checkAutoStartManager();

        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns early during the first 1000 ms after setupViews. After that, it shows or cancels the
     * ongoing notification and stores the matching flag, but only while notifications are enabled.
     */
    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreOngoingToggle) return;
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                // The auto-start check runs only when WeatherUtils reports the ongoing
                // notification as not yet enabled, so switching on an already-enabled feature
                // skips it.
                if (!WeatherUtils.isOngoingNotificationEnabled(getContext()))
                    AutoStartHelper.checkAutoStart();
                NotificationHelper.showOngoingNotification(getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationHelper.cancelOngoingNotification(getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
            ((MainActivity) getContext()).checkAutoStartManager();
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the new state with WeatherNewsPreference, so setting the toggle to the stored value
     * does nothing. Enabling stores true and asks MainActivity for the news permission dialog.
     * Disabling is done directly, and the activity flag is reset, when
     * MainActivity.openAppSettings is set. Otherwise it goes through the confirmation dialog.
     */
    private void onWeatherNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!WeatherNewsPreference.isEnabled(getContext())) {
                WeatherNewsPreference.setEnabled(getContext(), true);

                ((MainActivity) (getContext())).showNewsPermissionDialog(false);
            }
        } else {
            if (WeatherNewsPreference.isEnabled(getContext())) {
                if (((MainActivity) (getContext())).openAppSettings) {
                    WeatherNewsPreference.setEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                    ((MainActivity) (getContext())).openAppSettings = false;
                } else {
                    showWeatherNewsDisableDialog();
                }
            }
        }
    }

    /**
     * Both branches post the same event, which carries no on/off value, so the preference is
     * written before the post. The widgets are refreshed after every change.
     */
    private void onDarkBackgroundToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        WeatherUtils.updateWidgets(getContext());
    }

    private void enableToggleListeners() {
        ignoreOngoingToggle = false;
    }

    /**
     * rlAutoStartManager is null before onCreateView binds it and after onDestroyView unbinds it,
     * so the call is ignored then.
     */
    public void showAutoStartManager() {
        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early if any of the four background features is enabled. For example, with only the
     * lock screen on, the row stays visible. The row is hidden only when all four are off.
     */
    public void updateAutoStartVisibility() {
        if (WeatherUtils.isOngoingNotificationEnabled(getContext()) || WeatherUtils.isLockScreenEnabled(getContext()) || WeatherUtils.isDailyNotificationEnabled(getContext()) || WeatherUtils.isAutoUpdateEnabled(getContext())) {
            DebugLog.loge("RETURN when has at less one background running function have enabled");
            return;
        }

        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.GONE);
        }
    }

    /**
     * Has no effect until setupViews has looked up rateLayout.
     */
    public void setRateHidden(boolean hide) {
        if (rateLayout != null) {
            if (hide)
                rateLayout.setVisibility(View.GONE);
            else rateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toggle is switched back on first, while the preference is still enabled, so the listener
     * ignores it and Keep needs no handler. Only the Turn off button changes state, through
     * onWeatherNewsDisableConfirmed.
     */
    public void showWeatherNewsDisableDialog() {
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative(this::onWeatherNewsDisableConfirmed)
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * The preference is stored as false before the toggle is unchecked, so the listener sees it
     * already disabled and does nothing.
     */
    private void onWeatherNewsDisableConfirmed(MaterialDialog dialog, DialogAction which) {
        WeatherNewsPreference.setEnabled(getContext(), false);
        weatherNewsToggle.setChecked(false);
    }

    /**
     * Only hides the row; nothing shown here makes it visible again.
     */
    public void hideFullVersionButton() {
        if (AppConfig.isFullVersion)
            fullVersionView.setVisibility(View.GONE);
    }

    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent service = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(service);
    }

    /**
     * The dialog cannot be dismissed without picking a button. Turn off stops the service, stores
     * false, notifies settingsListener and rechecks auto-start. Keep re-checks the toggle with the
     * guard armed, so onLockScreenToggled swallows that change.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(R.string.txt_off_lock_screen);

        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onLockSettingsChanged(false, "LOCK_SETTINGS");
                ((MainActivity) getContext()).checkAutoStartManager();
            }
        });

        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Any fragment already tagged dialog is removed in the same transaction, which is put on the
     * back stack. DialogFragment.show(ft, tag) commits it 500 ms later, after closeDrawer has run.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        new Handler().postDelayed(() -> showSettingsDialog(ft), 500);
    }

    private static void showSettingsDialog(FragmentTransaction ft) {
        UnitSettingsDialog.newInstance().show(ft, "dialog");
    }

    /**
     * Builds the list in this order: index 0 is the Auto label, index 1 is English, then the
     * country's language if it is a supported key other than en, then the sorted display names of
     * every supported key except en. Each display name is written in its own language, so fr is
     * shown as Français. The initial selection is the first row matching the current language's
     * display name, ignoring case, because the list entries are capitalized and checkedName is
     * not. If nothing matches, Auto stays selected.
     */
    private void showLanguageDialog(String country) {
        Resources res = getContext().getResources();
        String[] items = res.getStringArray(R.array.key_language_support);
        List<String> names = new ArrayList<>();
        String checkedName = getContext().getString(R.string.lbl_auto);
        String countryLanguage = WeatherUtils.getLanguageCodeByCountry(getContext(), country);
        boolean isCountryLanguageSupport = false;

        for (String key : items) {
            Locale l;
            // Keys with a dash, such as pt-BR, become a language-and-country Locale; keys without
            // one become a language-only Locale.
            String[] parts = key.split("-");

            if (parts.length > 1)
                l = new Locale(parts[0], parts[1]);
            else
                l = new Locale(key);

            if (key.equalsIgnoreCase(ContextUtils.getLanguage(getContext()))) {
                checkedName = l.getDisplayName(l);
            }
            if (!key.equalsIgnoreCase("en")) {
                if (key.equalsIgnoreCase(countryLanguage))
                    isCountryLanguageSupport = true;
                String displayName = l.getDisplayName(l);
                names.add(WeatherUtils.capitalize(displayName));
            }
        }

        Collections.sort(names);
        if (!countryLanguage.equalsIgnoreCase("en") && isCountryLanguageSupport) {
            Locale l = new Locale(countryLanguage);
            String displayName = l.getDisplayName(l);
            names.add(0, WeatherUtils.capitalize(displayName));
        }
        Locale l = new Locale("en");
        String displayName = l.getDisplayName(l);
        names.add(0, WeatherUtils.capitalize(displayName));

        displayName = getContext().getString(R.string.lbl_auto);
        names.add(0, WeatherUtils.capitalize(displayName));

        int itemPosition = 0;
        for (int i = 0; i < names.size(); i++) {
            String item = names.get(i);
            if (item.equalsIgnoreCase(checkedName)) {
                itemPosition = i;
                break;
            }
        }

        // Effectively-final copy of the initial index for the lambda, so onLanguageSelected can
        // tell whether the selection moved.
        int checkedPosition = itemPosition;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(names)
                .itemsCallbackSingleChoice(itemPosition, NavigationDrawerFragment::acceptLanguageSelection)
                .positiveText(R.string.Done)
                .onPositive((dialog, action) -> onLanguageSelected(checkedPosition, names, items, dialog, action)
                ).show();
    }

    /**
     * Returning true lets the radio selection change freely; the choice is only acted on by the
     * Done button.
     */
    private static boolean acceptLanguageSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return true;
    }

    /**
     * Returns without restarting when the selection is unchanged. Index 0 stores auto. Any other
     * row is mapped back to its key by rebuilding each supported key's display name and comparing
     * it without case: a row reading Français matches key fr, which is stored, followed by the
     * restart dialog. If no key matches, nothing is stored and no restart happens.
     */
    private void onLanguageSelected(int itemPosition, List<String> names, String[] items, MaterialDialog dialog, DialogAction action) {
        if (dialog.getSelectedIndex() == itemPosition)
            return;

        if (dialog.getSelectedIndex() == 0) {
            ContextUtils.setLanguage(getContext(), "auto");
            showRestartDialog();
            return;
        }

        String selectedName = names.get(dialog.getSelectedIndex());

        for (String key : items) {
            Locale l;
            String[] parts = key.split("-");
            if (parts.length > 1)
                l = new Locale(parts[0], parts[1]);
            else
                l = new Locale(key);

            String name = l.getDisplayName(l);
            if (selectedName.equalsIgnoreCase(name)) {
                ContextUtils.setLanguage(getContext(), key);
                showRestartDialog();
                return;
            }
        }
    }

    /**
     * Shows a message that cannot be dismissed, then restarts the app 3000 ms later.
     */
    private void showRestartDialog() {
        MaterialDialog restartDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> restartApp(restartDialog), 3000);
    }

    /**
     * Reposts the ongoing notification if its toggle is on and refreshes the widgets before
     * relaunching. CLEAR_TASK with NEW_TASK replaces the existing task with a fresh MainActivity.
     */
    private void restartApp(MaterialDialog restartDialog) {
        restartDialog.dismiss();

        if (ongoingNotificationToggle.isChecked())
            NotificationHelper.showOngoingNotification(getContext());

        WeatherUtils.updateWidgets(getContext());

        Intent i = new Intent(getContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(i);
    }

    @SuppressLint("CheckResult")
    void detectCountryAndShowLanguages() {
        Observable.concat(
                createSimCountryObservable()
                , createCountryByIpObservable())
                .filter(country -> !TextUtils.isEmpty(country))
                .first("US")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountryDetected, this::onCountryDetectionFailed);
    }

    private void onCountryDetected(String country) {
        showLanguageDialog(country);
    }

    private void onCountryDetectionFailed(Throwable throwable) {
        showLanguageDialog("US");
    }

    public Observable<String> createCountryByIpObservable() {
        return Observable.create(this::fetchCountryCodeByIp);
    }

    private Observable<String> createSimCountryObservable() {
        return Observable.create(this::emitSimCountryCode);
    }

    /**
     * A cached code is emitted as stored and ends the source. A fresh one is fetched over HTTP,
     * cached when non-empty and emitted in lowercase. A null response throws inside the try, and
     * the exception is ignored, so the source completes with no value. A failed cache read emits
     * an empty string, which the filter drops.
     */
    private void fetchCountryCodeByIp(ObservableEmitter<String> emitter) {
        try {
            String cached = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!cached.isEmpty()) {
                emitter.onNext(cached);
                emitter.onComplete();
                return;
            }
        } catch (Exception ignored) {
            emitter.onNext("");
            emitter.onComplete();
            return;
        }

        try {
            HttpRequester httpRequester = new HttpRequester();
            String country = httpRequester.get("http://gsp1.apple.com/pep/gcc");
            if (country != null && !country.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", country);
            }
            emitter.onNext(country.toLowerCase());
        } catch (Exception ignored) {
        }
        emitter.onComplete();
    }

    /**
     * Uses the SIM country when it is two characters long. Otherwise, on a phone whose type is not
     * CDMA, it tries the network country. Either code is lowercased with Locale.US. When neither
     * is usable, the source completes empty; on an exception it emits an empty string, which the
     * filter drops.
     */
    private void emitSimCountryCode(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                emitter.onNext(simCountry.toLowerCase(Locale.US));
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    emitter.onNext(networkCountry.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            emitter.onNext("");
        }
        emitter.onComplete();
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDescription();
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                ActionLinks.reportProblem(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ActionLinks.openMoreApps(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                ActionLinks.shareApp(getActivity());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                ActionLinks.getFullVersion(getContext());
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.ll_languages_settings:
                closeDrawer();
                detectCountryAndShowLanguages();
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
        }
    }

    private void showAutoStartDescription() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }

    /**
     * Stores the static drawer view and layout used by closeDrawer and selectItem. The toggle's
     * open and close callbacks return early once the fragment is no longer added; otherwise they
     * invalidate the options menu, and the first open also persists navigation_drawer_learned.
     * Posting to the layout defers syncState until it has been laid out; slide animation is turned
     * off on the toggle.
     */
    public void setupDrawer(int drawerResId, DrawerLayout drawerLay, Toolbar mToolbar) {
        drawerView = getActivity().findViewById(drawerResId);
        drawerLayout = drawerLay;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLay, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerSlideAnimationEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        // callbacks is null once onDetach() has run, and the selection is then only recorded.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockSettingsChanged(boolean isLockOn, String source) {
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isLockOn);
        ignoreToggleChanges = false;
        lockSource = source;
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
    }

    /**
     * Receives the position passed to selectItem; in this fragment 1 is home and 0 is location.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        AutoStartUtils.openAutoStartSettings(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartListener);
    }

}
