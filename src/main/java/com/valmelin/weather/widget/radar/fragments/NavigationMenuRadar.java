/*
 * Builds the app's navigation drawer. Menu rows share one click switch that passes navigation
 * choices to an optional listener, and five toggles are bound to stored preferences for the lock
 * screen, daily and ongoing notifications, weather news and dark background. The ignoreLockToggle
 * flag is shared by the lock handler, onResume, the keep-dialog, the permission result and the
 * broadcast receiver, so lock-toggle changes made in code skip the dialog and the permission
 * request. Language selection first resolves a country code, trying the SIM or network, then a
 * cached or fetched value by IP, then "US". It then shows a single-choice dialog, and a confirmed
 * change relaunches MainActivity after a short notice.
 */
package com.valmelin.weather.widget.radar.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.AppConfig;
import com.valmelin.weather.widget.radar.helper.AutoStartHelper;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.network.HttpRequester;
import com.valmelin.weather.widget.radar.news.WeatherNewsPreference;
import com.valmelin.weather.widget.radar.util.ActionLinks;
import com.valmelin.weather.widget.radar.util.AutoStartUtils;
import com.valmelin.weather.widget.radar.util.ContextUtils;
import com.valmelin.weather.widget.radar.util.NavigationMenus.NavigationItem;
import com.valmelin.weather.widget.radar.util.NotificationAccess;
import com.valmelin.weather.widget.radar.util.NotificationHelper;
import com.valmelin.weather.widget.radar.util.WeatherUtils;
import com.valmelin.weather.widget.radar.models.Event;
import com.valmelin.weather.widget.radar.models.Settings;
import com.valmelin.weather.widget.radar.service.ServiceLockScreen;
import com.valmelin.weather.widget.radar.widget_guide.AppWidgetsGuideActivity;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import simple.weather.forecastandradar.R;

public class NavigationMenuRadar
        extends WeatherFragment
        implements View.OnClickListener {

    private View rootView;
    private NotificationAccess notificationAccess;
    private NavigationListener listener;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyWeatherNewsToggle;
    private ToggleButton darkBackgroundToggle;
    private View fullVersionLayout;
    /**
     * When true, the next lock-toggle callback only clears this flag and neither asks, saves nor
     * requests permission. Callers set it just before a setChecked in code. If that setChecked
     * leaves the state unchanged, no callback fires and the flag stays set, so callers that may
     * hit an unchanged state clear it themselves.
     */
    private boolean ignoreLockToggle = false;
    /**
     * Kept so showOverlayPermissionDialog can return early while one permission dialog is still
     * showing instead of stacking a second.
     */
    private MaterialDialog overlayDialog;

    /**
     * Read from the arguments in onCreate; when true, initViews hides the rate row.
     */
    private boolean hideRate = false;

    public interface NavigationListener {
        void onNavigationSelected(NavigationItem item);
    }

    /**
     * The flag goes into the argument bundle rather than a field, so a fragment the framework
     * re-creates reads it again in onCreate.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be left unset; notifyNavigationListener checks for null before each call.
     */
    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }

        // Created once here and consulted by initViews and by both notification handlers to decide
        // whether a change is allowed.
        notificationAccess = new NotificationAccess(getActivity());

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binding has to come before initViews, which uses the ButterKnife-bound
        // rlAutoStartManager. The unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        initViews();

        // Paired with the unregister in onDestroy(). Failures are swallowed on both sides, so a failed
        // register doesn't break the view and a later unregister of a receiver that isn't
        // registered doesn't throw.
        try {
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("simple.weather.forecastandradar.weather.unlock"));
        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * Handlers are already attached when this runs. Any toggle whose stored value differs from its
     * shown state therefore runs its handler, not just a redraw; the lock toggle changes under
     * ignoreLockToggle, as in the unlock receiver, so a stale snapshot asks nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The daily value is stored as the string "true" or "false". A missing or other value
        // parses to false, so the toggle then shows off.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        ignoreLockToggle = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreLockToggle = false;
        dailyWeatherNewsToggle.setChecked(WeatherNewsPreference.isEnabled(getActivity()));
        // Dark background uses a different preference helper than the other toggles;
        // onDarkBackgroundToggled writes the same key with it.
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }


    public void initViews() {

        TextView tv_version = rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // If the package lookup throws, the catch leaves the version view with whatever text
            // the layout gives it.
            tv_version.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e1) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout ll_report_problem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout ll_weather_widgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout ll_languages_settings = rootView.findViewById(R.id.ll_languages_settings);
        final View iv_auto_start_description = rootView.findViewById(R.id.iv_auto_start_description);

        // Always hidden here, so the auto-start manager row is never reachable through this
        // drawer.
        rlAutoStartManager.setVisibility(View.GONE);

        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyWeatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        ll_report_problem.setOnClickListener(this);
        ll_weather_widgets.setOnClickListener(this);
        ll_languages_settings.setOnClickListener(this);
        iv_auto_start_description.setOnClickListener(this);

        // The radar and dark-background rows are hidden, but their listeners and onResume's
        // syncing of the dark toggle still run.
        llWeatherRadar.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);

        //region Get Settings
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getActivity());

        // With no stored settings object, a default Settings supplies the toggle values in the
        // non-remember branch below.
        if (settings == null) {
            settings = new Settings();
        }

        // Chooses the source for the initial toggle states: the individual preference keys when
        // the stored string is "true", otherwise the Settings object.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // With notifications off, the daily toggle can't be tapped. Its handler also refuses
        // changes, so a change made in code shows a toast instead of scheduling anything.
        if (notificationAccess.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);

        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        //region Daily Setting
        if (remember) {
            // No change listeners are attached yet, so these setChecked calls only set what is
            // shown; nothing is scheduled, saved or asked until the listeners are added below.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }
        //endregion Daily Setting

        //endregion

        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));

        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyNotificationToggled(buttonView, isChecked));

        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingNotificationToggled(buttonView, isChecked));

        dailyWeatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyNewsToggled(buttonView, isChecked));

        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkBackgroundToggled(buttonView, isChecked));

        // Depends on fullVersionLayout having been looked up above; otherwise the visibility call
        // would hit a null view.
        updateFullVersionVisibility();
    }

    //region Toggle Handle
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreLockToggle) {
            ignoreLockToggle = false;
        } else {
            // Unchecking doesn't stop the service directly. The dialog decides, and until then the
            // toggle stays unchecked while the stored key is still true.
            if (!isChecked) {
                showDisableLockScreenDialog();
            } else if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());

                startLockScreenService();
            } else {
                // Without permission the toggle stays checked and the key stays unsaved;
                // onActivityResult later saves and starts the service, or un-checks the toggle.
                RuntimePermissions.requestOverlayPermission(getActivity());
            }
        }
    }

    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        // The state is stored as the strings "true" and "false", matching how onResume, initViews
        // and the receiver read it back with parseBoolean.
        if (notificationAccess.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationHelper.scheduleDailyNotification(getActivity());

                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());

            } else {
                NotificationHelper.cancelDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }

        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationAccess.areNotificationsEnabled()) {
            if (isChecked) {
                // Auto-start is checked only when turning the ongoing notification on and only if
                // it isn't already enabled; the notification is shown either way.
                if(!WeatherUtils.isAutoStartEnabled(getContext())){
                    AutoStartHelper.checkAutoStart();
                }

                NotificationHelper.showOngoingNotification(getActivity());

                // This stored flag is what onResume and initViews restore. restartApp, by
                // contrast, reads the toggle's shown state.
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());

            } else {
                NotificationHelper.cancelOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }

        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Trace of a turn-off: the user unchecks, news is enabled, so the dialog opens and re-checks
     * the toggle, which lands here with news still enabled and does nothing. On confirm, news is
     * disabled first and then the toggle is unchecked, which lands here again with news off, so no
     * second dialog opens.
     */
    private void onDailyNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Weather news not enabled yet.
            if (!WeatherNewsPreference.isEnabled(getActivity())) {
                // Enable weather news. (Turn on)
                WeatherNewsPreference.setEnabled(getActivity(), true);

                // Turning news on stores the setting even if the overlay permission is missing;
                // the dialog only asks for the permission afterwards.
                if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            // User wants to turn off: a dialog will be shown. The toggle will be unchecked if user clicks on the turn off button
            if (WeatherNewsPreference.isEnabled(getActivity())) {
                showTurnOffNewsDialog();
            }
        }
    }

    /**
     * Both branches post the same event, which carries no on or off value, so the new state exists
     * only in the stored key. Widgets are refreshed after either change.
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
    //endregion

    public void showOverlayPermissionDialog() {
        // Shows nothing unless news is enabled and the overlay permission is missing, so calling
        // it repeatedly is harmless.
        if (WeatherNewsPreference.isEnabled(getActivity())) {
            // Make sure the user has the permission to appear on top once the news is turned on.
            if (!RuntimePermissions.checkOverlayPermission(getActivity())) {

                if (overlayDialog != null && overlayDialog.isShowing()) return;

                overlayDialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_today_weather_news)
                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.lbl_grant)
                        .onPositive((dialog, which) -> grantOverlayPermission(dialog, which))
                        .build();

                overlayDialog.show();
            }
        }
    }

    /**
     * The result comes back through onActivityResult.
     */
    private void grantOverlayPermission(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }

    public void showTurnOffNewsDialog() {
        // First, it will be checked, maybe user wants to keep the weather news enabled
        // Then if user clicks on turn off button, the news will be turned off
        dailyWeatherNewsToggle.setChecked(true);
        // The negative button is the turn-off action and the positive one keeps the setting;
        // choosing keep leaves the toggle in the checked state set just above.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> onTurnOffNewsConfirmed(dialog, which))
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    /**
     * The order matters: disabling before un-checking makes the resulting toggle callback find
     * news already off, so it doesn't open the dialog again.
     */
    private void onTurnOffNewsConfirmed(MaterialDialog dialog, DialogAction which) {
        WeatherNewsPreference.setEnabled(getActivity(), false);
        dailyWeatherNewsToggle.setChecked(false);
    }


    /**
     * Only ever hides the layout. When the flag is false, the layout keeps the visibility it was
     * inflated with.
     */
    public void updateFullVersionVisibility() {
        if (AppConfig.isFullVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the lock-screen key has been saved true, either from the toggle handler when
     * permission is already granted or from onActivityResult after a grant.
     */
    private void startLockScreenService() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();

        Intent lockScreenIntent = new Intent(getActivity(), ServiceLockScreen.class);

        getActivity().startService(lockScreenIntent);
    }

    /**
     * Not cancelable, so the user must pick turn off or keep and the toggle can't be left
     * unchecked while the service still runs and the key is still saved true.
     */
    private void showDisableLockScreenDialog() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Turning off stops the service and saves false, so the unchecked toggle
                        // and the stored key agree again.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                }).negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The toggle is unchecked at this point, so re-checking fires the
                        // callback, which consumes the flag instead of saving or requesting
                        // permission again.
                        ignoreLockToggle = true;
                        lockScreenToggle.setChecked(true);
                    }
                }).build().show();
    }

    /**
     * Rows that open something other than a screen call this with null.
     */
    private void notifyNavigationListener(NavigationItem item) {
        if (listener != null) {
            listener.onNavigationSelected(item);
        }
    }

    private void showUnitSettings() {

        // Any fragment already tagged "dialog" is removed in the same transaction that will show
        // the new one, so only one unit dialog exists.
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment previousDialog = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");

        if (previousDialog != null) {
            transaction.remove(previousDialog);
        }
        transaction.addToBackStack("dialog");

        // The transaction is committed only when show runs, 500 ms later; until then the removal
        // and back-stack entry are pending.
        new Handler().postDelayed(() -> UnitSettingsDialog.newInstance().show(transaction, "dialog"), 500);
    }

    /**
     * Builds the list as Auto, then English, then the country's default language when it is
     * supported and not English, then every other supported language sorted. Example: if the array
     * holds "en", "de" and "fr" and the country's default is "fr", the list is Auto, English,
     * Français, Deutsch, Français, with the default also keeping its sorted place.
     */
    private void showLanguageDialog(String code) {
        String[] languages = getContext().getResources().getStringArray(R.array.key_language_support);

        List<String> strings = new ArrayList<>();

        String currentDisplayLanguage = getContext().getString(R.string.lbl_auto);
        boolean supportedSystemLanguage = false;

        String defaultLang = WeatherUtils.getLanguageCodeByCountry(getContext(), code);

        for (String language : languages) {
            String[] subLanguages = language.split("-");

            Locale locale;

            // Array entries are either a bare language code or "language-country", such as a code
            // with a region after a hyphen; the two parts build a regional Locale.
            if (subLanguages.length > 1) {
                locale = new Locale(subLanguages[0], subLanguages[1]);
            } else {
                locale = new Locale(language);
            }

            // If no entry matches the saved language, the Auto label stays the current value,
            // which matches index 0 after capitalizing.
            if (language.equalsIgnoreCase(ContextUtils.getLanguage(getContext()))) {
                currentDisplayLanguage = locale.getDisplayName(locale);
            }

            // English is left out of the sorted list because it is inserted at a fixed position
            // below.
            if (!language.equalsIgnoreCase("en")) {
                if (language.equalsIgnoreCase(defaultLang)) supportedSystemLanguage = true;
                strings.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
            }

        }

        Collections.sort(strings);

        if (!defaultLang.equalsIgnoreCase("en") && supportedSystemLanguage) {
            strings.add(0, WeatherUtils.capitalize(new Locale(defaultLang).getDisplayName(new Locale(defaultLang))));
        }

        // Each add at index 0 pushes earlier items down, so inserting English and then Auto leaves
        // Auto at 0 and English at 1.
        strings.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        strings.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));

        // The first case-insensitive match wins, so a current language that is also the country
        // default is marked at its fixed position, not at its sorted copy.
        int currentIndex = 0;
        for (int i = 0; i < strings.size(); i++) {
            if (strings.get(i).equalsIgnoreCase(currentDisplayLanguage)) {
                currentIndex = i;
                break;
            }
        }

        // currentIndex is reassigned in the loop, so the lambda needs this unchanged copy to
        // compare the final selection against.
        int originalIndex = currentIndex;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(strings)
                .itemsCallbackSingleChoice(currentIndex, (dialog, view, which, text) -> isLanguageSelectable(dialog, view, which, text))
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> onLanguageSelected(originalIndex, strings, languages, dialog, which))
                .show();
    }

    /**
     * Returning true allows every item to be picked; the choice is only acted on when Done is
     * pressed, via getSelectedIndex.
     */
    private static boolean isLanguageSelectable(MaterialDialog dialog, View view, int which, CharSequence text) {
        return true;
    }

    /**
     * An unchanged selection does nothing. Index 0 stores "auto". Any other index is mapped back
     * to its array code by comparing display names case-insensitively, which also matches the
     * capitalized list entries. If no entry matches, nothing is stored and no restart happens.
     */
    private void onLanguageSelected(int originalIndex, List<String> strings, String[] languages, MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() != originalIndex) {
            if (dialog.getSelectedIndex() == 0) {
                ContextUtils.setLanguage(getContext(), "auto");
                showRestartDialog();
            } else {
                String selectedDisplayLanguage = strings.get(dialog.getSelectedIndex());
                for (String language : languages) {
                    String[] subLanguages = language.split("-");

                    Locale locale;

                    if (subLanguages.length > 1) {
                        locale = new Locale(subLanguages[0], subLanguages[1]);
                    } else {
                        locale = new Locale(language);
                    }

                    if (selectedDisplayLanguage.equalsIgnoreCase(locale.getDisplayName(locale))) {
                        ContextUtils.setLanguage(getContext(), language);
                        showRestartDialog();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The notice can't be dismissed by the user; it closes itself when restartApp runs 3000 ms
     * later.
     */
    private void showRestartDialog() {
        final MaterialDialog restartDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> restartApp(restartDialog), 3000);
    }

    /**
     * Before relaunching, the ongoing notification is shown again if its toggle is on, and the
     * widgets are refreshed so both are redrawn after the language change.
     */
    private void restartApp(MaterialDialog restartDialog) {
        restartDialog.dismiss();
        if (ongoingNotificationToggle.isChecked()) {
            NotificationHelper.showOngoingNotification(getContext());
        }
        WeatherUtils.updateWidgets(getContext());

        Intent intent = new Intent(getContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and finishes the
        // activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);

    }

    @SuppressLint("CheckResult")
    void chooseLanguage() {
        // concat asks the SIM source first and the IP source only if needed. Empty strings are
        // filtered out, and first takes the first value left and stops, so a usable SIM value
        // means no IP lookup. If neither yields anything, "US" is used. Work runs on the io
        // scheduler and the dialog opens on the main thread.
        Observable
                .concat(simCountryObservable(), ipCountryObservable())
                .filter(aString -> isNotEmpty(aString))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aString -> onCountryResolved(aString), throwable -> onCountryLookupFailed(throwable));
    }

    private static boolean isNotEmpty(String aString) {
        return !TextUtils.isEmpty(aString);
    }

    private void onCountryResolved(String countryCode) {
        showLanguageDialog(countryCode);
    }

    /**
     * Any error in the chain still opens the dialog, using the same "US" default as an empty
     * result.
     */
    private void onCountryLookupFailed(Throwable throwable) {
        showLanguageDialog("US");
    }

    public Observable<String> ipCountryObservable() {
        return Observable.create(emitter -> fetchCountryCodeByIp(emitter));
    }

    /**
     * A cached code is emitted as stored, while a freshly fetched one is cached as received and
     * emitted in lower case. Errors outside the lookup emit an empty string, which
     * chooseLanguage's filter drops, and the stream always completes.
     */
    private void fetchCountryCodeByIp(ObservableEmitter<String> emitter) {
        try {
            String countryCodeByIp =
                    SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");

            if (!countryCodeByIp.isEmpty()) {
                emitter.onNext(countryCodeByIp);
            } else {
                // Failures of the lookup itself emit nothing
                try {
                    String response =
                            new HttpRequester().get("http://gsp1.apple.com/pep/gcc");

                    if (response != null && !response.isEmpty()) {
                        // Only a non-empty response is cached, so an empty reply is fetched again
                        // the next time.
                        SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", response);
                    }

                    emitter.onNext(response.toLowerCase());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            emitter.onNext("");
        }

        emitter.onComplete();
    }

    private Observable<String> simCountryObservable() {
        return Observable.create(emitter -> fetchSimCountry(emitter));
    }

    /**
     * Uses the SIM country when it is exactly two characters. Otherwise, on non-CDMA phones, it
     * uses the network country under the same length rule. Values are lowercased with Locale.US so
     * the result doesn't depend on the device locale. Any exception emits an empty string that is
     * filtered out, and the stream always completes.
     */
    private void fetchSimCountry(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            String countryCode = tm.getSimCountryIso();

            if (countryCode != null && countryCode.length() == 2) {
                emitter.onNext(countryCode.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = tm.getNetworkCountryIso();

                if (countryCode != null && countryCode.length() == 2) {
                    emitter.onNext(countryCode.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
            emitter.onNext("");
        }

        emitter.onComplete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Permission denied: un-check under the flag so the turn-off dialog isn't shown for a
        // service that never started. Granted: do what the toggle would have done. The news dialog
        // asks under the same code, so only a lock toggle still waiting (on, not saved) takes it.
        if (requestCode == 1102 && lockScreenToggle.isChecked()
                && !PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity())) {
            if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                ignoreLockToggle = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            }
        }
    }

    /**
     * Bound in onCreateView. initViews hides this container, and a click on llAutoStartManager
     * goes to onViewClicked.
     */
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;

    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    /**
     * Syncs the toggles with preferences changed elsewhere. The lock toggle changes under
     * ignoreLockToggle, cleared afterwards in case the toggle already matched and fired nothing.
     * A daily-toggle change runs its handler, which re-saves the same stored value.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        // Runs for the broadcast action registered in onCreateView.
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreLockToggle = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            ignoreLockToggle = false;
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Rows that switch screens pass their item to the listener; the others notify with null
        // and then perform their action. The auto-start description icon doesn't notify the
        // listener at all.
        switch (view.getId()) {
            case R.id.llHome:
                notifyNavigationListener(NavigationItem.HOME);
                break;
            case R.id.llShare:
                notifyNavigationListener(null);
                ActionLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                notifyNavigationListener(null);
                WeatherUtils.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                notifyNavigationListener(null);
                ActionLinks.openMoreApps(getActivity());
                break;
            case R.id.llLocation:
                notifyNavigationListener(NavigationItem.MANAGER_LOCATION);
                break;
            case R.id.ll_get_full_version:
                notifyNavigationListener(null);
                ActionLinks.getFullVersion(getActivity());
                break;
            case R.id.llWeatherRadar:
                notifyNavigationListener(NavigationItem.WEATHER_FORECAST);
                break;
            case R.id.ll_unit_settings:
                notifyNavigationListener(null);
                showUnitSettings();
                break;
            case R.id.ll_report_problem:
                notifyNavigationListener(null);
                ActionLinks.reportProblem(getContext());
                break;
            case R.id.ll_weather_widgets:
                notifyNavigationListener(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_languages_settings:
                notifyNavigationListener(null);
                chooseLanguage();
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After unbinding, the ButterKnife-bound fields no longer refer to this view; the toggles
        // found with findViewById in initViews are unaffected.
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        // Wired by ButterKnife at bind time rather than through onClick; the null is passed
        // straight through to AutoStartUtils.
        AutoStartUtils.openAutoStartSettings(getContext(), null);
    }

    /**
     * Shows information only: the single OK button has no callback, and nothing is changed.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it).build().show();
    }
}
