/*
 * Robolectric tests drawn with native graphics, so views produce real pixels. The first test steps
 * the widget guide through its pages and checks the pager, the dot indicator and the button label
 * on each one. The second test shows that an opacity chosen on the widget settings screen inside
 * MainActivity reaches the widget's background alpha. Both run the main looper after every action,
 * so posted page changes and widget redraws are applied before the checks.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.models.location.Address;
import com.valmelin.weather.widget.radar.models.location.Geometry;
import com.valmelin.weather.widget.radar.models.location.Location;
import com.valmelin.weather.widget.radar.widgets.WidgetPrefs;
import com.valmelin.weather.widget.radar.widgets.transparent.WidgetTransparentProvider_5x3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import simple.weather.forecastandradar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper, such as page changes and broadcasts, so the
        // asserts see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the indicator and returns the index of its one filled dot. */
    private static int filledDot(View indicator, int count) {
        // Draws the indicator into an ARGB bitmap so the test can read pixel alpha.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Assumes the dots are 12dp apart and centred. With a 200px view, density 1 and 4 dots,
        // gap = 12 and startX = (200 - 36) / 2 = 82, so the samples fall at 82, 94, 106 and 118 on
        // the middle row.
        float gap = 12 * indicator.getResources().getDisplayMetrics().density;
        float startX = (indicator.getWidth() - gap * (count - 1)) / 2f;
        int filled = -1;
        for (int i = 0; i < count; i++) {
            // An alpha above zero means a dot was drawn filled. The inner assert fails if a second
            // filled dot is found, and -1 is returned when none is.
            if (Color.alpha(bitmap.getPixel(Math.round(startX + i * gap), indicator.getHeight() / 2)) > 0) {
                assertEquals(-1, filled);
                filled = i;
            }
        }
        return filled;
    }

    @Test
    public void guideStepsThroughFourPagesWithTheIndicatorAndClosesOnTheLast() {
        // setup() takes the activity through create, start and resume.
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.pager_widget_guide);
        View indicator = activity.findViewById(R.id.circle_pager);
        TextView next = activity.findViewById(R.id.tv_next_guide);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, filledDot(indicator, 4));
            // Only the last page shows the "got it" label; the first three show "next".
            assertEquals(activity.getString(page == 3 ? R.string.lbl_ok_got_it : R.string.lbl_next), next.getText().toString());
            // The click on the fourth page is the one that finishes the activity.
            activity.findViewById(R.id.ll_next_page).performClick();
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    private static int backgroundAlpha(View widget) {
        // Reads the alpha of the top-left pixel from the background ImageView. This relies on its
        // drawable being a BitmapDrawable and throws otherwise.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.iv_background_widget)).getDrawable()).getBitmap();
        return Color.alpha(bitmap.getPixel(0, 0));
    }

    @Test
    public void opacityAppliedFromTheWidgetSettingsIsReadBackByTheWidget() {
        Address place = new Address("Munich, Germany", false);
        place.setGeometry(new Geometry(new Location(48.14, 11.58)));
        // A saved place makes the widget draw its weather layout and background instead of the
        // empty state.
        Preference.addAddress(app, place);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3);
        idle();
        assertEquals(128, backgroundAlpha(widgets.getViewFor(id)));

        // The widget's settings button opens the app with this extra; the app shows the opacity screen.
        Intent open = new Intent(app, MainActivity.class).putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        AppCompatSeekBar seekBar = activity.findViewById(R.id.seek_bar_opacity);
        // The seek bar opens at the stored opacity times 100, rounded.
        assertEquals(Math.round(WidgetPrefs.getWidgetOpacity(app) * 100), seekBar.getProgress());
        // Progress 20 means an opacity of 0.2. After Apply the widget is redrawn, and 0.2 × 255 =
        // 51 is its new background alpha.
        seekBar.setProgress(20);
        activity.findViewById(R.id.btn_apply).performClick();
        idle();

        assertEquals(0.2f, WidgetPrefs.getWidgetOpacity(app), 0.001f);
        assertEquals(51, backgroundAlpha(widgets.getViewFor(id)));
    }
}
