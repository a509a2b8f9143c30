/*
 * Robolectric tests for MainActivity's screens and popups: the about screen, share, back
 * navigation, analytics events, the language popup and the restart in the chosen language, the
 * filter popups, and location updates. Screens are fragments in the container, read after the main
 * looper is idled. Popups are found through the application shadow's latest PopupWindow, and their
 * rows are rendered as strings such as "[English*, Deutsch]". Helpers such as back, click, popup
 * and screen are also used by MapTest and ListTest.
 */
package com.garranor;

import static com.garranor.LoginTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import Classes.MyLocationListener;
import Classes.SystemContext;
import Fragments.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class ScreensTest extends AppTest {

    static MainActivity startMain(Intent intent) {
        MainActivity main = buildActivity(MainActivity.class, intent).setup().get();
        // Waits until the terminals are loaded and the wait dialog has been cleared, so each test
        // starts from an idle map screen.
        waitFor("the terminals", () -> SystemContext.getInstance().getTerminals() != null && main.waitDialog == null);
        return main;
    }

    static Object screen(Activity main) {
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // one now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View popup(int id) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null when the latest popup has already been dismissed, so callers see a closed
        // popup rather than a stale one.
        return window.isShowing() ? window.getContentView().findViewById(id) : null;
    }

    /** A popup's rows (title, tick), ticked ones with a star. */
    static String rows(int table) {
        List<String> rows = new ArrayList<>();
        ViewGroup rowViews = (ViewGroup) popup(table);
        for (int i = 0; i < rowViews.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rowViews.getChildAt(i);
            View tick = row.getChildAt(1);
            // A row's second child is either a CheckBox or an ImageView; an image counts as ticked
            // when its drawable came from R.mipmap.check_on.
            boolean on = tick instanceof CheckBox ? ((CheckBox) tick).isChecked()
                    : shadowOf(((ImageView) tick).getDrawable()).getCreatedFromResId() == R.mipmap.check_on;
            rows.add(((TextView) row.getChildAt(0)).getText() + (on ? "*" : ""));
        }
        return rows.toString();
    }

    static void assertRefilled(Activity main, View enter) {
        ViewGroup map = main.findViewById(R.id.map);
        // Keeps the current first child of the map view so the refill can be seen: the wait ends
        // when that view is gone and new children are present.
        View before = map.getChildAt(0);
        click(enter);
        waitFor("the map refilled", () -> map.getChildCount() > 0 && map.indexOfChild(before) < 0);
    }

    @Test
    public void aboutScreenFromButtonAndMenuSendsMailAndPosts() {
        MainActivity main = startMain(null);
        click(main, R.id.mainInfoBtn);
        assertTrue(screen(main) instanceof InfoFragment);

        // The share button starts an intent that carries the mail intent as EXTRA_INTENT, and its
        // first recipient is checked.
        Intent mail = tap(main, R.id.info_email_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@terminals.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Without a Facebook login, the share button starts nothing and shows a toast instead.
        assertEquals(null, tap(main, R.id.info_share_btn));
        assertEquals(main.getString(R.string.not_login_via_facebook), ShadowToast.getTextOfLatestToast());
        // The login runs in a separate LoginActivity but sets shared state in SystemContext, so
        // this MainActivity then starts the share link.
        LoginTest.logIn();
        assertEquals("http://share-site.example/", tap(main, R.id.info_share_btn).getDataString());

        back(main, GglMapFragment.class);
        shadowOf(main).clickMenuItem(R.id.info_menu_btn);
        assertTrue(screen(main) instanceof InfoFragment);
    }

    @Test
    public void shareSendsTheShareText() {
        MainActivity main = startMain(null);
        Intent send = tap(main, R.id.mainShareBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static void showDetail(MainActivity main) {
        // Makes terminal 2 the edited terminal before showing the detail screen, because showItem
        // displays that terminal.
        SystemContext.getInstance().setEditedTerminal(SystemContext.getInstance().getTerminalById(2));
        main.showItem(false);
    }

    static void back(Activity main, Class<?> under) {
        main.onBackPressed();
        // Reads the screen after idling, so the back transition has finished before its class is
        // compared.
        assertEquals(under, screen(main).getClass());
    }

    @Test
    public void backLeadsFromDetailToItsScreenThenToTheMapThenOut() {
        MainActivity main = startMain(null);
        // Back from the detail screen returns to the screen it was opened from, so the map and the
        // list each lead back to themselves, then to the map.
        showDetail(main);
        assertEquals(TerminalFragment.class, screen(main).getClass());
        back(main, GglMapFragment.class);
        click(main, R.id.mainListBtn);
        showDetail(main);
        back(main, ListFragment.class);
        back(main, GglMapFragment.class);
        click(main, R.id.mainInfoBtn);
        back(main, GglMapFragment.class);
        // Back on the map leaves the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void screensAndButtonsReachAnalytics() {
        tap(buildActivity(LoginActivity.class).setup().get(), R.id.without_login);
        MainActivity main = startMain(null);
        for (int button : new int[] {R.id.mainListBtn, R.id.mainInfoBtn, R.id.mainShareBtn, R.id.mainLaguageBtn})
            click(main, button);
        showDetail(main);
        screen(main);

        // The regex requires each name to follow "=" and to end at "," or "}", so a name must be a
        // whole value in the string, not part of a longer value; (?s) lets the pattern cross line
        // breaks.
        String logged = FirebaseAnalytics.events.toString();
        for (String expected : new String[] {"Login", "Without FB", "Map", "list", "Info", "Share",
                "Show Change Language Dialog", "Terminal 2"})
            assertTrue(expected + " in " + logged, logged.matches("(?s).*=" + expected + "[,}].*"));
    }

    @Test
    public void chosenLanguageIsSavedAndTheMapRestartsInIt() {
        MainActivity main = startMain(null);
        click(main, R.id.mainLaguageBtn);
        // The current language is marked with a star; English is the one selected at the start.
        assertEquals("[English*, Deutsch, Espanol, Русский, Czech]", rows(R.id.language_table));
        // Row 1 is Deutsch. Confirming it finishes this activity and starts a new one in German.
        click(((ViewGroup) popup(R.id.language_table)).getChildAt(1));
        shadowOf(main).clearNextStartedActivities();
        click(popup(R.id.language_enter));
        assertTrue(main.isFinishing());

        MainActivity german = startMain(shadowOf(main).getNextStartedActivity());
        screen(german);
        assertEquals("Geöffnet", ((TextView) german.findViewById(R.id.openBtn)).getText());
        // The network base URL now includes the language, as the bitmap.base.url property followed
        // by "de/bitmap/".
        assertEquals(System.getProperty("bitmap.base.url") + "de/bitmap/", german.retrofit.baseUrl().toString());
        // The terminals come again in German, each stored once.
        waitFor("the German terminals", () -> SystemContext.getInstance().getTerminalById(1).name.equals("Lindenhof Münzautomat"));
        Model.Terminal stored = DataTest.byId(new Classes.DBHelper(german).getAllTerminal(), 1);
        assertEquals("Lindenhof Münzautomat|Automat|Kauf 5 %, Verkauf 4 %", stored.name + "|" + stored.kind + "|" + stored.fee);
        assertEquals(DataTest.ALL, DataTest.ids(new Classes.DBHelper(german).getAllTerminal()));
        // unknown hours in German, with no open state beside them
        click(german, R.id.mainListBtn);
        // Terminal 5 has no known hours, so its row shows the German label and hides the open
        // state.
        View row = ListTest.row(german.findViewById(R.id.list), 5);
        assertEquals("Öffnungszeiten unbekannt", ListTest.text(row, R.id.list_time_text));
        assertEquals(View.GONE, row.findViewById(R.id.list_open_text).getVisibility());
        shadowOf(german).clickMenuItem(R.id.language_menu_btn);
        // The menu opens the same popup, now with the star on Deutsch.
        assertEquals("[English, Deutsch*, Espanol, Русский, Czech]", rows(R.id.language_table));
    }

    @Test
    public void filterPopupsListTheirItemsAndRefilterTheMap() {
        MainActivity main = startMain(null);
        waitFor("the markers", () -> ((ViewGroup) main.findViewById(R.id.map)).getChildCount() > 0);
        click(main, R.id.mainCurrencyFilterBtn);
        // Ticks row 0, Bitcoin, in the currency popup.
        click(((ViewGroup) popup(R.id.curr_filter_table)).getChildAt(0).findViewById(R.id.curr_filter_row_checkbox));
        assertEquals("[Bitcoin*, Litecoin, Dogecoin, Ethereum, Dash]", rows(R.id.curr_filter_table));
        assertRefilled(main, popup(R.id.curr_filter_save_btn));

        click(main, R.id.mainFilterBtn);
        click(popup(R.id.filter_clear_all));
        assertRefilled(main, popup(R.id.filter_enter));

        // A new MainActivity shows Bitcoin still ticked, so the currency choice outlasts the
        // activity.
        click(startMain(null), R.id.mainCurrencyFilterBtn);
        assertEquals("[Bitcoin*, Litecoin, Dogecoin, Ethereum, Dash]", rows(R.id.curr_filter_table));
    }

    @Test
    public void grantedLocationStartsUpdatesAndTheListMeasuresFromTheFix() {
        ActivityController<MainActivity> started = buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        waitFor("the terminals", () -> SystemContext.getInstance().getTerminals() != null && main.waitDialog == null);
        // The activity asks for fine location itself; the test grants it and replies with a result
        // of 0, PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // After the grant, a MyLocationListener is the first listener registered for GPS updates.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0) instanceof MyLocationListener);

        Location prague = new Location(LocationManager.NETWORK_PROVIDER);
        prague.setLatitude(50.0875);
        prague.setLongitude(14.4213);
        // A network fix in Prague makes Vltava Coin Point the nearest terminal, at "0 km".
        locations.simulateLocation(prague);
        click(main, R.id.mainListBtn);
        ListView list = main.findViewById(R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Vltava Coin Point", ((TextView) first.findViewById(R.id.txtItem)).getText().toString());
        assertEquals("0 km", ((TextView) first.findViewById(R.id.list_distance_text)).getText().toString());

        // The list's own updates (after its permission answer) end when it is left, the activity's when it ends.
        ListFragment listScreen = (ListFragment) screen(main);
        // The list screen asks for location separately; once granted, the fragment itself listens
        // for GPS updates.
        listScreen.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {0});
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(listScreen));
        back(main, GglMapFragment.class);
        // Leaving the list removes its listener. Ending the activity removes the rest, so no GPS
        // listener is left.
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(listScreen));
        started.pause().stop().destroy();
        assertEquals("[]", locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).toString());
    }
}
