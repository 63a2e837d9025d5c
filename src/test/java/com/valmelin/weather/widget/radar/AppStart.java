/*
 * Runs the app end to end against a local weather server and a local geocoding server, each bound
 * to a free port. start writes both server URLs into the app's preferences before any activity
 * exists. It then calls show twice: once with nothing saved, and once after saving the first place
 * the geocoding server returns for the requested name. show pumps the main looper until the
 * temperature text fills or a deadline passes, prints every visible text through the recursive
 * printTexts walk, and writes the screen as a PNG. Both servers are stopped in the finally block,
 * so a failed lookup or screenshot still frees their ports.
 */
package com.valmelin.weather.widget.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.standin.GeocodeServer;
import com.standin.WeatherServer;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.address.AddressLocation;
import com.valmelin.weather.widget.radar.models.address.CurrentLocation;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.network.GeocodeRequests;
import com.valmelin.weather.widget.radar.network.HttpRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), not part of the normal test run (the name matches no surefire
 * pattern): mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dplace=London]
 * Starts the weather and geocoding stand-ins from stubs/, then the manifest's application and its
 * launcher activity as a user opens them: first with no saved place, then again after the place
 * (found through the geocoding stand-in) was saved. Each time it prints the texts on the screen and
 * saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets each server take any free port; getPort then gives the port actually bound,
        // which the preference URLs below must carry.
        WeatherServer weather = new WeatherServer(0).start();
        GeocodeServer geocode = new GeocodeServer(0, new File(GeocodeServer.DEFAULT_GAZETTEER)).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // These are saved before the first activity is built, so they are already stored when
            // the app first reads its settings.
            PreferenceHelper.saveStringSPR("WEATHER_SERVICE_URL", "http://127.0.0.1:" + weather.getPort() + "/forecast/", app);
            PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL", "http://127.0.0.1:" + geocode.getPort() + "/maps/api/geocode/json", app);

            // A zero wait makes show's do-while run exactly one pass: after the single idle and 50
            // ms sleep, the deadline has already passed.
            show("no saved place", "target/app-start-no-place.png", 0);

            // The name comes from the place system property and is London when unset; only the
            // first geocoding result is used, so an empty result list makes get(0) throw.
            String name = System.getProperty("place", "London");
            AddressLocation found = new Gson().fromJson(new HttpRequester().get(GeocodeRequests.fromAddress(name)),
                    CurrentLocation.class).getResults().get(0);
            // Only the formatted address and geometry are copied into the location model's
            // Address, the type Preference.addAddress stores.
            Address place = new Address();
            place.setFormatted_address(found.getFormatted_address());
            place.setGeometry(found.getGeometry());
            Preference.addAddress(app, place);

            // Up to 15 seconds here, giving the app time to fetch the forecast for the saved place
            // and fill the temperature text.
            show("saved place " + place.getFormatted_address(), "target/app-start-place.png", 15000);
        } finally {
            weather.stop();
            geocode.stop();
        }
    }

    /** Opens the launcher activity, lets the app work up to waitMs, prints and draws the screen. */
    private static void show(String label, String png, long waitMs) throws Exception {
        // setup moves the activity through create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + waitMs;
        TextView temperature;
        // Each pass runs queued main-thread work, then sleeps 50 ms so network threads can post
        // their answers; the loop ends when tvTemperature exists and has text, or when the
        // deadline passes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            temperature = activity.findViewById(simple.weather.forecastandradar.R.id.tvTemperature);
        } while (System.currentTimeMillis() < end && (temperature == null || temperature.getText().length() == 0));
        // One more idle runs anything posted during the last sleep, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen (" + label + ") ===");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; at xhdpi each dp is 2 pixels, so the
        // configured 360x640 dp screen would give 720x1280.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(png);
        // mkdirs creates target/ if it doesn't exist yet; the path is relative, so it resolves
        // against the working directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== PNG of the screen: " + file.getAbsolutePath());
        // Taking the activity down to destroyed lets the next show call start from a new instance.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first walk: isShown cuts off hidden subtrees, and getGlobalVisibleRect skips texts
     * that are attached but lie wholly outside the visible area.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
