/*
 * Tests MyLocationActivity, the saved-places screen, against a local geocoding server started once
 * per class on a free port; setUp writes that server's URL into the preferences before each test.
 * open seeds the place store and builds the screen, and search types a query, clicks search and
 * polls the main looper until a result row or a toast appears. Deletions go through confirm, which
 * presses the latest alert dialog's positive button. savedNames reads back the stored list to
 * check what was kept and in which order, and the screen's result intent shows which extras its
 * caller receives.
 */
package com.valmelin.weather.widget.radar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.standin.GeocodeServer;
import com.valmelin.weather.widget.radar.MainActivity;
import com.valmelin.weather.widget.radar.database.Preference;
import com.valmelin.weather.widget.radar.database.PreferenceHelper;
import com.valmelin.weather.widget.radar.models.location.Address;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import simple.weather.forecastandradar.R;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    /**
     * Static so one server answers every test in the class; the class-level hooks start and stop
     * it.
     */
    private static GeocodeServer server;
    private Application app;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GeocodeServer(0, new File(GeocodeServer.DEFAULT_GAZETTEER)).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // Written before each test, because the application and its preferences are recreated for
        // every test.
        PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL",
                "http://127.0.0.1:" + server.getPort() + "/maps/api/geocode/json", app);
    }

    @After
    public void tearDown() {
        // MainActivity is on EventBus until destroyed.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private Activity open(String... saved) {
        for (String name : saved) {
            // Names are saved in argument order without geometry, so row positions in the list
            // match the argument positions.
            Preference.addAddress(app, new Address(name, false));
        }
        ActivityController<MyLocationActivity> controller = Robolectric.buildActivity(MyLocationActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity activity, String text, ListView results) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_search_location)).setText(text);
        // Clearing toasts first lets the wait loop react to this search's toast rather than one
        // left from an earlier search.
        ShadowToast.reset();
        activity.findViewById(R.id.iv_search_location).performClick();
        // The answer comes back over Volley's threads to the main looper.
        for (int i = 0; i < 500 && results.getCount() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static View savedRow(Activity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv_my_location);
        // The holder exists only for rows that have been laid out; an unbound position gives null
        // and the call throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> savedNames(Application app) {
        List<String> names = new java.util.ArrayList<>();
        for (Address a : Preference.getAddressList(app)) {
            names.add(a.getFormatted_address());
        }
        return names;
    }

    @Test
    public void searchedPlaceIsAddedAndShownAsAPageOfTheHomeScreen() throws Exception {
        Preference.addAddress(app, new Address("Paris, France", false));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Clicking the home title opens the place screen, and its started intent is reused so the
        // screen gets the same extras the app sends.
        main.get().findViewById(R.id.tv_title).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        Activity activity = Robolectric.buildActivity(MyLocationActivity.class, opened.intent).setup().get();
        ListView results = activity.findViewById(R.id.lv_search_location);
        search(activity, "new york", results);
        // The server's gazetteer answers "new york" with exactly one match.
        assertEquals(1, results.getCount());

        // The adapter builds a fresh row view for position 0; clicking its item saves the match
        // and finishes the screen.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();

        assertTrue(activity.isFinishing());
        // The new place is appended after Paris, with the latitude the server returned.
        assertEquals(java.util.Arrays.asList("Paris, France", "New York, United States"), savedNames(app));
        assertEquals(40.7128, Preference.getAddressList(app).get(1).getGeometry().getLocation().getLat(), 1e-9);
        // The finished screen's result code and intent are passed to MainActivity by hand, as the
        // system would do on return.
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        // Two places loop with a wrap page at each end; the new place is shown.
        assertEquals(4, ((ViewPager) main.get().findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("New York, United States", ((TextView) main.get().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void emptyTextNoResultsAndNoServiceTellTheUser() throws Exception {
        Activity activity = open();
        ListView results = activity.findViewById(R.id.lv_search_location);
        // Blank text, only spaces, is refused with a toast before any request goes out.
        search(activity, "  ", results);
        assertEquals(app.getString(R.string.msg_enter_location_name), ShadowToast.getTextOfLatestToast());

        search(activity, "Atlantis", results);
        assertEquals(app.getString(R.string.lbl_location_not_found), ShadowToast.getTextOfLatestToast());

        // Nothing listens on port 1, so the request fails and the network toast appears with no
        // results and the screen still open.
        PreferenceHelper.saveStringSPR("GEOCODE_SERVICE_URL", "http://127.0.0.1:1/maps/api/geocode/json", app);
        search(activity, "Berlin", results);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteOnePlace() {
        Activity activity = open("Paris, France", "Rome, Italy", "Oslo, Norway");
        // Row 1 is Rome; after the confirmed delete the store keeps Paris and Oslo in order, and
        // the adapter count follows the store.
        savedRow(activity, 1).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(java.util.Arrays.asList("Paris, France", "Oslo, Norway"), savedNames(app));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());

        activity.onBackPressed();
        // Back sets a result that flags the list change; no place was picked, so no formatted
        // address is sent.
        Intent data = shadowOf(activity).getResultIntent();
        assertTrue(data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertFalse(data.hasExtra("KEY_FORMATTED_ADDRESS"));
    }

    @Test
    public void editModeDeletesTheSelection() {
        Activity activity = open("Paris, France", "Rome, Italy", "Oslo, Norway");
        // Edit mode hides each row's delete icon and turns row clicks into selection; selecting
        // rows 0 and 2, Paris and Oslo, leaves Rome.
        activity.findViewById(R.id.iv_edit_location).performClick();
        idle();
        assertEquals(View.GONE, savedRow(activity, 0).findViewById(R.id.ivDelete).getVisibility());
        savedRow(activity, 0).performClick();
        idle();
        savedRow(activity, 2).performClick();
        idle();
        activity.findViewById(R.id.iv_delete_selected).performClick();
        confirm();

        assertEquals(java.util.Collections.singletonList("Rome, Italy"), savedNames(app));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());
        // After the delete, edit mode has ended, so the single row shows its delete icon again.
        assertEquals(View.VISIBLE, savedRow(activity, 0).findViewById(R.id.ivDelete).getVisibility());

        // A tap on a saved place outside edit mode returns it.
        savedRow(activity, 0).performClick();
        Intent data = shadowOf(activity).getResultIntent();
        assertTrue(data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals("Rome, Italy", data.getStringExtra("KEY_FORMATTED_ADDRESS"));
    }
}
