/*
 * Tests how MainActivity fills the database and SystemContext's terminal list on a first start, on
 * later starts, on an older database, offline and on the menu's update. start launches the
 * activity and waits for markers and for the wait dialog to close. Several tests first roll the
 * data back with makeOld, so the next load must apply the server's changes.
 */
package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import Classes.DBHelper;
import Classes.SystemContext;
import Model.Terminal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.maps.model.Marker;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Terminals loaded at start and from the menu's update. */
public class DataTest extends AppTest {
    /**
     * The sorted ids of the terminals the server holds now.
     */
    static final String ALL = "[1, 2, 3, 4, 5, 7]";

    static String ids(List<Terminal> list) {
        return list.stream().map(t -> t.id).sorted().collect(Collectors.toList()).toString();
    }

    static Terminal byId(List<Terminal> list, int id) {
        return list.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    /**
     * Counts the views whose tag is a Marker, the given view included, going down through every
     * ViewGroup.
     */
    static int markers(View v) {
        int n = v.getTag() instanceof Marker ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += markers(((ViewGroup) v).getChildAt(i));
        return n;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitDialog is null again once the downloads are done.
        waitFor("markers, downloads done", () -> markers(main.getWindow().getDecorView()) > 0 && main.waitDialog == null);
        return main;
    }

    static int version() {
        return SystemContext.getInstance().getVersion(RuntimeEnvironment.getApplication());
    }

    /** The database and list as at version 2: 5 and 7 not yet created, 3 not yet changed, 6 not yet deleted. */
    static void makeOld(Context context) {
        DBHelper db = new DBHelper(context);
        for (Terminal t : db.getAllTerminal()) {
            if (t.id == 5 || t.id == 7) db.removeTerminal(t);
            if (t.id == 3) { t.name = "old"; db.updateTerminal(t); }
            // Changing the id and adding gives a copy of terminal 1 under id 6, while terminal 1
            // stays.
            if (t.id == 1) { t.id = 6; db.addTerminal(t); }
        }
        // The list is read back from the database, so it matches what a start on version 2 data
        // would show.
        SystemContext.getInstance().setTerminals(db.getAllTerminal());
        SystemContext.getInstance().saveVersion(context, 2);
    }

    static void assertNewest(List<Terminal> list) {
        assertEquals(ALL, ids(list));
        assertEquals("Night Kiosk Warschauer", byId(list, 3).name);
    }

    @Test
    public void firstStartTakesAllTerminals() {
        MainActivity main = start();
        // A first start stores version 5.
        assertEquals(5, version());
        assertEquals(ALL, ids(new DBHelper(main).getAllTerminal()));
        assertEquals(ALL, ids(SystemContext.getInstance().getTerminals()));
        assertFalse(SystemContext.getInstance().getViewedTerminals().isEmpty());
    }

    @Test
    public void laterStartAppliesChangesAndLikeCounts() {
        makeOld(start());
        // Dropping the singleton makes the next start load as a new process would, from the
        // version 2 data.
        SystemContext.instance = null;
        MainActivity main = start();
        // Like counts come in a separate answer, so the test waits for terminal 1 to reach 5
        // likes.
        waitFor("like counts", () -> byId(SystemContext.getInstance().getTerminals(), 1).likes == 5);
        assertEquals(5, version());
        assertNewest(new DBHelper(main).getAllTerminal());
        assertNewest(SystemContext.getInstance().getTerminals());
    }

    @Test
    public void startOnAFirstVersionDatabaseAddsItsColumnsAndDownloadsAgain() {
        start();
        // the terminal table as database version 1 had it: no address, no currencies
        SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Parkmaps").getPath(), null, 0);
        // Dropping both columns and setting version 1 makes the next start upgrade the database;
        // it must add them back and download again, so terminal 7 gets its address and 4
        // currencies.
        old.execSQL("ALTER TABLE Terminal DROP COLUMN address");
        old.execSQL("ALTER TABLE Terminal DROP COLUMN currencies");
        old.setVersion(1);
        old.close();
        SystemContext.instance = null;
        MainActivity main = start();
        Terminal vltava = byId(new DBHelper(main).getAllTerminal(), 7);
        assertEquals("Na Nabrezi 5, 110 00 Prague", vltava.address);
        assertEquals(4, vltava.getCurrencies().size());
        assertEquals(ALL, ids(SystemContext.getInstance().getTerminals()));
    }

    @Test
    public void offlineStartReadsTheDatabase() {
        makeOld(start());
        SystemContext.instance = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network only the database is read: the version 2 ids, with 6 and without
        // 5 and 7, and the version stays 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals("[1, 2, 3, 4, 6]", ids(SystemContext.getInstance().getTerminals()));
        assertEquals(2, version());
    }

    @Test
    public void menuUpdateDownloadsAgainWithUserHistory() throws Exception {
        // Logged in as user 1001, whose history on the server likes terminal 1, dislikes terminal
        // 4 and likes comment 1.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1001"));
        Profile.setCurrentProfile(new Profile("1001", "Ann"));
        MainActivity main = start();
        makeOld(main);
        // A like by another user, 2002, raises terminal 1's count on the server from 5 to 6, which
        // the wait below expects after the update.
        new URL("http://127.0.0.1:8080/bitmap/atm/1/like?authprovider=facebook&authorid=2002").openStream().close();

        // The update must bring back the newest terminals, version 5, the new count and the user's
        // history.
        shadowOf(main).clickMenuItem(R.id.update_menu_btn);
        waitFor("downloads done, new like count", () -> main.waitDialog == null && byId(SystemContext.getInstance().getTerminals(), 1).likes == 6);
        assertEquals(5, version());
        assertNewest(SystemContext.getInstance().getTerminals());
        DBHelper db = new DBHelper(main);
        assertNewest(db.getAllTerminal());
        assertEquals(1, db.getTerminalLikeByTerminalId(1).status);
        assertEquals(2, db.getTerminalLikeByTerminalId(4).status);
        assertEquals(1, db.getCommentLikeByCommentId(1).status);
    }
}
