/*
 * Robolectric tests for the map screen. startAt grants location, places the device, builds
 * MainActivity and waits for terminals; startInBerlin also grabs the GoogleMap and waits for three
 * markers. Markers are read as child views of the map view whose tag is a Marker, and are told
 * apart by latitude. The tests cover the type and currency filters, zoom buttons, clustering, the
 * my-position button, opening a terminal from a marker or from the cluster sheet, and the sheet
 * restored after recreation. The static startAt and started are also used by ListTest to start and
 * end the activity.
 */
package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import Classes.DBHelper;
import Classes.SystemContext;
import Fragments.TerminalsSheetDialog;
import Model.Terminal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppTest {

    /**
     * Set by startInBerlin and read by markers and tap, so startInBerlin must run first in each
     * test.
     */
    MainActivity main;
    /**
     * Filled by the getMapAsync callback; null until the map is ready.
     */
    GoogleMap map;

    /** The last activity that startAt started, to end or recreate it. */
    static ActivityController<MainActivity> started;

    /** The device is at lat, lng with location granted; MainActivity has loaded the terminals. */
    static MainActivity startAt(double lat, double lng) {
        // The permission is granted before the activity is built, so the start already finds
        // location allowed and a simulated fix is in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveDevice(lat, lng);
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        waitFor("terminals", () -> SystemContext.getInstance().getTerminals() != null);
        return main;
    }

    static void moveDevice(double lat, double lng) {
        // The GPS fix carries the current time; simulateLocation hands it to the LocationManager
        // shadow.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    void startInBerlin() {
        main = startAt(52.515, 13.417);
        ((MapFragment) main.getFragmentManager().findFragmentByTag("FRAGMENT_1").getChildFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // map is set asynchronously, so both the callback and the marker count are polled.
        waitFor("the three Berlin terminals", () -> map != null && markers().size() == 3);
    }

    List<View> markers() {
        ViewGroup view = main.findViewById(R.id.map);
        List<View> list = new ArrayList<>();
        // Only children tagged with a Marker count, so other views in the map view, such as the
        // info window, are left out.
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i).getTag() instanceof Marker)
                list.add(view.getChildAt(i));
        return list;
    }

    View markerAt(Terminal t) {
        // Matches on latitude alone and returns the first such marker, or null. After two
        // terminals are given the same position, this returns their shared cluster marker.
        for (View v : markers())
            if (((Marker) v.getTag()).getPosition().latitude == t.lat)
                return v;
        return null;
    }

    void tap(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void mapShowsTerminalsFiltersSwitchesAndMovesCamera() {
        startInBerlin();
        // Berlin start opens at zoom 12.
        assertEquals(12f, map.getCameraPosition().zoom, 0);

        tap(R.id.type2Btn);
        waitFor("only the two-way terminal", () -> markers().size() == 1);
        tap(R.id.type2Btn);
        waitFor("all again", () -> markers().size() == 3);

        // Two zoom-out steps go from 12 to 10, where the three markers merge into one cluster.
        tap(R.id.mapZoomMinusBtn);
        tap(R.id.mapZoomMinusBtn);
        assertEquals(10f, map.getCameraPosition().zoom, 0);
        waitFor("one cluster", () -> markers().size() == 1);

        // button2 brings back the three separate markers at this zoom.
        tap(R.id.button2);
        waitFor("plain markers", () -> markers().size() == 3);
        tap(R.id.mapZoomPlusBtn);
        assertEquals(11f, map.getCameraPosition().zoom, 0);

        tap(R.id.mapMyPositionBtn);
        // My position sets zoom 12.8 around the device, where only one terminal is in view.
        assertEquals(12.8f, map.getCameraPosition().zoom, 0);
        waitFor("the terminal in view", () -> markers().size() == 1);
        // the device moves; same zoom, another region: terminals already shown are not added again
        moveDevice(52.52, 13.40);
        tap(R.id.mapMyPositionBtn);
        // The camera follows the new fix. The set of positions has the same size as the marker
        // list, so no terminal is drawn twice.
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);
        waitFor("the newly visible terminal", () -> markers().size() >= 2);
        HashSet<Object> positions = new HashSet<>();
        for (View v : markers())
            positions.add(((Marker) v.getTag()).getPosition());
        assertEquals(2, markers().size());
        assertEquals(2, positions.size());
    }

    @Test
    public void markerThenInfoWindowOpensTerminal() {
        startInBerlin();
        Terminal t = SystemContext.getInstance().getTerminalById(2);
        markerAt(t).performClick();
        ViewGroup view = main.findViewById(R.id.map);
        // After a marker tap, the info window is the last child of the map view.
        View window = view.getChildAt(view.getChildCount() - 1);
        assertEquals("Spreewechsel Exchange", ((TextView) window.findViewById(R.id.infoWindowLbl)).getText().toString());

        window.performClick();
        waitFor("the detail screen", () -> main.getFragmentManager().findFragmentByTag("FRAGMENT_4") != null);
        assertEquals(t, SystemContext.getInstance().getEditedTerminal());
        // Tapping the info window makes terminal 2 the edited terminal, with info 102 stored
        // before the detail screen appears.
        assertEquals(102, t.infoid);
        assertNotNull(new DBHelper(main).getInfoById(102));

        // The activity ends while the info downloads: the late answer is dropped.
        ScreensTest.back(main, Fragments.GglMapFragment.class);
        Terminal t3 = SystemContext.getInstance().getTerminalById(3);
        waitFor("the marker", () -> markerAt(t3) != null);
        markerAt(t3).performClick();
        ViewGroup again = main.findViewById(R.id.map);
        // Taps terminal 3's info window and ends the activity while its info is being fetched.
        again.getChildAt(again.getChildCount() - 1).performClick();
        started.pause().stop().destroy();
        answered(main.retrofit);
    }

    @Test
    public void clusterTapZoomsInAndAtMaximumListsItsTerminals() {
        startInBerlin();
        // two terminals at one place stay a cluster up to the maximum zoom
        Terminal t2 = SystemContext.getInstance().getTerminalById(2), t3 = SystemContext.getInstance().getTerminalById(3);
        // Placing terminal 3 on terminal 2's position makes them a cluster that no zoom can split.
        t3.lat = t2.lat;
        t3.lng = t2.lng;
        // One zoom step from 12 to 13; only the shared cluster is left in view.
        tap(R.id.mapZoomPlusBtn);
        waitFor("the cluster alone", () -> markers().size() == 1);
        // Each cluster tap zooms in further, to 16, then 19, then 21. The cluster view is redrawn
        // after each step, so the loop looks it up again each time.
        for (float zoom : new float[] {16, 19, 21}) {
            View cluster = markerAt(t2);
            cluster.performClick();
            assertEquals(zoom, map.getCameraPosition().zoom, 0);
            // Waits until the old cluster view is detached and a new one is drawn at the same
            // spot.
            waitFor("the cluster drawn again", () -> cluster.getParent() == null && markerAt(t2) != null);
        }
        // At the maximum zoom, a tap opens a sheet listing the cluster's terminals instead of
        // zooming.
        markerAt(t2).performClick();
        waitFor("the sheet", () -> !main.getSupportFragmentManager().getFragments().isEmpty());

        TerminalsSheetDialog sheet = (TerminalsSheetDialog) main.getSupportFragmentManager().getFragments().get(0);
        TableLayout rows = sheet.getDialog().findViewById(R.id.terminal_seet_table);
        assertEquals(2, rows.getChildCount());
        // Each sheet row's tag is its terminal; the row order is not fixed, so terminal 2's row is
        // found by its tag.
        View row = rows.getChildAt(0).getTag() == t2 ? rows.getChildAt(0) : rows.getChildAt(1);
        row.performClick();
        waitFor("the detail screen", () -> main.getFragmentManager().findFragmentByTag("FRAGMENT_4") != null);
        assertEquals(t2, SystemContext.getInstance().getEditedTerminal());
        assertNotNull(t2.info);
        // Choosing a row loads the terminal's info, opens the detail screen and dismisses the
        // sheet.
        assertNull(sheet.getDialog());

        // The sheet open when the activity is recreated comes back, without the list it was given.
        ScreensTest.back(main, Fragments.GglMapFragment.class);
        waitFor("the cluster", () -> markerAt(t2) != null);
        markerAt(t2).performClick();
        waitFor("the sheet", () -> !main.getSupportFragmentManager().getFragments().isEmpty());
        MainActivity again = started.recreate().get();
        // Runs the queued work so the recreated activity's restored sheet is in place before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        sheet = (TerminalsSheetDialog) again.getSupportFragmentManager().getFragments().get(0);
        assertEquals(0, ((TableLayout) sheet.getDialog().findViewById(R.id.terminal_seet_table)).getChildCount());
    }

    /** The currency popup: each row given is ticked or unticked, then Save. */
    void saveCurrencies(int... rows) {
        // Each listed row's checkbox toggles, so the same index ticks a currency on one call and
        // unticks it on the next.
        tap(R.id.mainCurrencyFilterBtn);
        for (int row : rows)
            ScreensTest.click(((ViewGroup) ScreensTest.popup(R.id.curr_filter_table)).getChildAt(row).findViewById(R.id.curr_filter_row_checkbox));
        ScreensTest.click(ScreensTest.popup(R.id.curr_filter_save_btn));
    }

    @Test
    public void savedCurrenciesFilterTheMapAndTheList() {
        startInBerlin();
        // Row 3 is Ethereum, the fourth currency in the popup; only terminal 2 among the Berlin
        // markers accepts it.
        saveCurrencies(3);
        waitFor("the Ethereum terminal alone", () -> markers().size() == 1 && markerAt(SystemContext.getInstance().getTerminalById(2)) != null);

        tap(R.id.mainListBtn);
        waitFor("the list", () -> main.findViewById(R.id.list) != null);
        ListView list = main.findViewById(R.id.list);
        TextView count = main.findViewById(R.id.terminal_count_lbl);
        // The list is not limited to the map view, so it shows both Ethereum terminals.
        waitFor("the Ethereum terminals", () -> list.getCount() == 2 && count.getText().toString().endsWith(" 2"));
        // Unticks Ethereum and ticks Dash (row 4), which leaves only terminal 7.
        saveCurrencies(3, 4);
        waitFor("the Dash terminal", () -> list.getCount() == 1 && ((Terminal) list.getItemAtPosition(0)).id == 7);
        assertEquals(main.getString(R.string.terminal_count) + " 1", count.getText().toString());
        // Unticking Dash leaves no currency ticked, and the filter then lets all six terminals
        // through.
        saveCurrencies(4);
        waitFor("all terminals", () -> list.getCount() == 6 && count.getText().toString().endsWith(" 6"));
    }
}
