/*
 * Tests the terminal detail screen on a running MainActivity: its fields, map marker, web and
 * navigation intents, image pager, the terminal's likes, and comments with their likes. open
 * reaches a terminal through the list as a user would, and logIn runs the Facebook login through
 * LoginActivity and waits for the user's history. server reads the stub server directly, so each
 * check can compare the screen, the database and the server. Steps that need time go through
 * waitFor, or through waitWithClock when animations or image loading need the looper's clock to
 * move.
 */
package com.garranor;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Classes.DBHelper;
import Classes.SystemContext;
import Fragments.ListFragment;
import Model.Terminal;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.facebook.FacebookActivity;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The terminal detail screen's data, images, likes and comments. */
public class DetailTest extends AppTest {
    MainActivity main;
    DBHelper db;

    @Before
    public void startMain() {
        // Each test starts from a running MainActivity whose terminal list has been loaded.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("terminals", () -> SystemContext.getInstance().getTerminals() != null);
        db = new DBHelper(main);
    }

    /** Opens a terminal as the user does: list button, then its row (which downloads its info). */
    void open(int id) {
        // Each row whose terminal has the id is clicked by position; the clicked view is passed as
        // null.
        tap(R.id.mainListBtn);
        waitFor("list", () -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getAdapter() != null);
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Terminal) list.getAdapter().getItem(i)).id == id)
                list.performItemClick(null, i, 0);
        // The info arrives after the click, so the detail counts as open only when its map
        // fragment has a child and the shown id matches.
        waitFor("detail", () -> main.findViewById(R.id.itemInfoMapFragment) != null
                && ((ViewGroup) main.findViewById(R.id.itemInfoMapFragment)).getChildCount() > 0 && text(R.id.itemInfoId).equals("" + id));
    }

    /** waitFor with a moving clock, which Picasso's hand-over and view animations need. */
    static void waitWithClock(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper's clock 100 ms ahead before checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    int vis(int id) {
        return main.findViewById(id).getVisibility();
    }

    void tap(int id) {
        main.findViewById(id).performClick();
    }

    int color(int id) {
        // Works only for views whose background is a ColorDrawable, such as buttons colored with
        // setBackgroundColor.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    void askedToLogIn() {
        assertEquals(main.getString(R.string.please_login_facebook), ShadowToast.getTextOfLatestToast());
    }

    /** Logs in as Facebook user 1001 through the comment section's login button. */
    void logIn() {
        tap(R.id.item_info_facebook_login);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The login button starts the login activity for a result, with code 222 and the Login
        // extra set.
        assertEquals(222, asked.requestCode);
        assertTrue(asked.intent.getBooleanExtra("Login", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // The Facebook activity's result comes back as a successful login of user 1001, first name
        // Ann.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "1001").putExtra(FacebookActivity.EXTRA_FIRST_NAME, "Ann"));
        assertTrue(login.isFinishing());
        // The login's result code is passed to MainActivity as the answer to its request.
        shadowOf(main).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        // The login is done when terminal 1's like from the history is stored and the login button
        // is gone.
        waitFor("like history", () -> db.getTerminalLikeByTerminalId(1) != null && vis(R.id.item_info_facebook_login) == GONE);
        // the like counts that the login asks for next (dlist) arrive before the test goes on
        answered(main.retrofitNotLoc);
    }

    /** The stub server's answer to path (POST for add_comment). */
    static JsonObject server(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Only add_comment is sent as POST; every other path is read with GET.
        c.setRequestMethod(path.contains("add_comment") ? "POST" : "GET");
        try (Reader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    static String counts(JsonElement o) {
        // Joins the raw JSON values as "likes/dislikes", for example "5/1".
        return o.getAsJsonObject().get("likes") + "/" + o.getAsJsonObject().get("dislikes");
    }

    @Test
    public void dataOfATerminal() {
        open(1);
        // Terminal 1's fields, joined with | so that one comparison checks all of them.
        assertEquals("atm|Buy and sell|Bitcoin, Litecoin|Buy 5%, sell 4%|1000 EUR/day", String.join("|", text(R.id.itemInfoKind),
                text(R.id.itemInfoOperation), text(R.id.coinNameValue), text(R.id.itemInfoFee), text(R.id.itemInfoLimits)));
        // The collapsed mode shows a single day, whichever weekday the test runs on.
        assertTrue(text(R.id.itemInfoMode).matches("\\w+ 08:00 - 20:00"));

        TextView fee = main.findViewById(R.id.itemInfoFee), limits = main.findViewById(R.id.itemInfoLimits);
        // The layout and the button of fee and of limits each toggle their text between one line
        // and several, so tapping the other one of each pair collapses them again.
        tap(R.id.feeLayout);
        tap(R.id.limitsButton);
        assertTrue(fee.getMaxLines() > 1 && limits.getMaxLines() > 1);
        tap(R.id.feeButton);
        tap(R.id.limitsLayout);
        assertTrue(fee.getMaxLines() == 1 && limits.getMaxLines() == 1);
        tap(R.id.itemInfoModeBtn);
        assertTrue(text(R.id.itemInfoMode).startsWith("Mon 08:00 - 20:00\nTue 08:00 - 20:00\nWed 08:00 - 20:00\nThu"));
        tap(R.id.modeLayout);
        assertTrue(text(R.id.itemInfoMode).matches("\\w+ 08:00 - 20:00"));

        // The detail map's first child carries the marker in its tag.
        Marker marker = (Marker) ((ViewGroup) main.findViewById(R.id.itemInfoMapFragment)).getChildAt(0).getTag();
        assertEquals(52.5301, marker.getPosition().latitude, 1e-5);
        assertEquals(13.3847, marker.getPosition().longitude, 1e-5);

        tap(R.id.runUrlBtn);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.lindenhof-coins.example", web.getAction() + " " + web.getDataString());

        // Navigation: the location permission is asked for first, then the installed apps are offered.
        tap(R.id.runNavBtn);
        // Without the permission the first tap only asks for fine location, with request code 150.
        assertEquals(150, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.runNavBtn);
        // With the permission granted but no navigation app found, a toast says so.
        assertEquals("You not have installed navigation app", ShadowToast.getTextOfLatestToast());
        // Registers a launcher activity for each of the two navigation packages, so both count as
        // installed.
        for (String app : new String[] {"com.waze", "com.google.android.apps.maps"}) {
            ComponentName c = new ComponentName(app, app + ".Main");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(c, launcher);
        }
        tap(R.id.runNavBtn);
        // A chooser opens with Google navigation as its main intent and Waze as its one extra
        // choice, both aimed at the terminal's coordinates.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().startsWith("google.navigation:q=52.530"));
        Intent[] others = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertTrue(others.length == 1 && others[0].getDataString().startsWith("waze://?ll=52.530"));
    }

    @Test
    public void dataOfOtherTerminals() {
        open(3);
        // Terminal 3 has a different operation and different coins.
        assertEquals("Buy|Bitcoin, Dogecoin", text(R.id.itemInfoOperation) + "|" + text(R.id.coinNameValue));
        // Closed on Mondays: the week is still there.
        tap(R.id.itemInfoModeBtn);
        // Its hours run past midnight, as 22:00 - 02:00.
        assertTrue(text(R.id.itemInfoMode).startsWith("Tue 22:00 - 02:00\nWed"));
        // Terminal 3 has no web button, and both image arrows are hidden.
        assertEquals(GONE, vis(R.id.runUrlBtn));
        assertEquals(GONE, vis(R.id.imageItemRightBtn));
        assertEquals(GONE, vis(R.id.imageItemLeftBtn));

        // Offline the info can't be had: the data shows, the comments are hidden.
        main.onBackPressed();
        // With no active network the next info download can't be made.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(4);
        // Without info the hours are unknown, and the mode button is invisible but keeps its
        // space.
        assertEquals("Working hours unknown", text(R.id.itemInfoMode));
        assertEquals(INVISIBLE, vis(R.id.itemInfoModeBtn));
        waitFor("hidden comments", () -> !main.findViewById(R.id.item_fragment_comment).isShown());
    }

    @Test
    public void imagesPageWithTheArrows() {
        open(1);
        // The wait ends at two pages whose bitmaps are as wide as their pages, which holds only
        // once the scaled images have replaced the placeholder.
        ViewPager pager = main.findViewById(R.id.imageItemPager);
        // A loaded image is scaled to its page; the placeholder is not.
        waitWithClock("the images", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i);
                if (((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() != page.getWidth())
                    return false;
            }
            return pager.getChildCount() == 2;
        });
        tap(R.id.imageItemRightBtn);
        assertEquals(1, pager.getCurrentItem());
        tap(R.id.imageItemLeftBtn);
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Button 0 checks the current state without a tap; otherwise the tap must change the labels,
     * the stored state, the server's counts and both button colors together.
     */
    void likes(int button, String counts, int status) throws IOException {
        if (button != 0)
            tap(button);
        waitFor("terminal likes " + counts, () -> (text(R.id.imageItemLikeLbl) + "/" + text(R.id.imageItemDislikeLbl)).equals(counts)
                && db.getTerminalLikeByTerminalId(1).status == status);
        assertEquals(counts, counts(server("/bitmap/atm/1/info")));
        assertEquals(main.getColor(status == 1 ? R.color.comment_like_active : R.color.comment_like_off), color(R.id.imageItemLikeBtn));
        assertEquals(main.getColor(status == 2 ? R.color.comment_dislike_active : R.color.comment_dislike_off), color(R.id.imageItemDislikeBtn));
    }

    @Test
    public void likeAndDislikeTheTerminal() throws IOException {
        open(1);
        // Logged out, the like button only asks for a login and stores nothing.
        tap(R.id.imageItemLikeBtn);
        askedToLogIn();
        assertNull(db.getTerminalLikeByTerminalId(1));

        logIn();
        int like = R.id.imageItemLikeBtn, dislike = R.id.imageItemDislikeBtn;
        // After the login the history holds terminal 1 as liked, at 5/1; then a dislike switches
        // it to 4/2, a like switches back to 5/1, a like undoes it to 4/1, a dislike gives 4/2 and
        // another undoes it to 4/1.
        likes(0, "5/1", 1);
        likes(dislike, "4/2", 2);
        likes(like, "5/1", 1);
        likes(like, "4/1", 0);
        likes(dislike, "4/2", 2);
        likes(dislike, "4/1", 0);

        // The list row shows the counts of the likes made here.
        main.onBackPressed();
        waitFor("the list", () -> main.findViewById(R.id.list) != null);
        // The list row shows the counts that the detail screen kept in step in the terminal's
        // info.
        View row = ListTest.row(main.findViewById(R.id.list), 1);
        assertEquals("4/1", ListTest.text(row, R.id.list_like_text) + "/" + ListTest.text(row, R.id.list_dislike_text));
    }

    TableLayout comments() {
        return main.findViewById(R.id.itemInfoCommentTable);
    }

    String comment(int row, int id) {
        return ((TextView) comments().getChildAt(row).findViewById(id)).getText().toString();
    }

    void commentLikes(View button, String counts, int status) throws IOException {
        button.performClick();
        waitFor("comment likes " + counts, () -> (comment(1, R.id.commentLikeLbl) + "/" + comment(1, R.id.commentDislikeLbl)).equals(counts)
                && db.getCommentLikeByCommentId(2).status == status);
        assertEquals(counts, counts(server("/bitmap/atm/1/info").getAsJsonArray("comments").get(1)));
    }

    @Test
    public void commentsByThreeThenFiveAndOfALoggedInUser() throws IOException {
        // Comments 3 to 9 from user 1002 on info 101 bring terminal 1 to nine comments.
        for (int i = 3; i <= 9; i++)
            server("/service/atm/101/add_comment?text=Comment+" + i + "&author=Bo&email=&authprovider=facebook&authorid=1002");
        open(1);
        assertEquals("9", text(R.id.info_item_comment_count));
        // Three rows show at first and each tap adds up to five more, so 8 and then 9, after which
        // the button hides.
        assertEquals(3, comments().getChildCount());
        // Rows are oldest first, so row 2 holds Comment 3.
        assertEquals("Comment 3", comment(2, R.id.commentLbl));
        tap(R.id.itemInfoShowMoreComentsBtn);
        assertEquals(8, comments().getChildCount());
        assertEquals("Comment 8", comment(7, R.id.commentLbl));
        assertEquals(VISIBLE, vis(R.id.itemInfoShowMoreComentsBtn));
        tap(R.id.itemInfoShowMoreComentsBtn);
        assertEquals(9, comments().getChildCount());
        assertEquals(GONE, vis(R.id.itemInfoShowMoreComentsBtn));

        // Logged out: the add button asks to log in, and so do the like buttons.
        tap(R.id.info_item_add_comment_btn);
        askedToLogIn();
        // The form stays hidden without a login.
        assertEquals(GONE, vis(R.id.info_item_add_comment));
        // A row tap slides its like buttons out; they answer once the animation has ended.
        View row = comments().getChildAt(1), like = row.findViewById(R.id.commentLikeBtn), dislike = row.findViewById(R.id.commentDislikeBtn);
        row.performClick();
        // The tag of commentInfoLayout turns false once the slide has ended, so the like tap below
        // is answered.
        waitWithClock("the slide", () -> !(boolean) row.findViewById(R.id.commentInfoLayout).getTag());
        like.performClick();
        askedToLogIn();

        logIn();
        // The first comment row's like button shows the history's like of comment 1.
        assertEquals(main.getColor(R.color.comment_like_active), color(R.id.commentLikeBtn));
        tap(R.id.info_item_add_comment_btn);
        assertEquals(VISIBLE, vis(R.id.info_item_add_comment));
        // The name field is filled with the logged-in user's first name.
        assertEquals("Ann", text(R.id.commentNameEdt));
        // With an empty message, adding does nothing and the form stays open.
        tap(R.id.itemInfoAddBtn);
        assertEquals(VISIBLE, vis(R.id.info_item_add_comment));
        ((TextView) main.findViewById(R.id.commentMessageEdt)).setText("Quick and friendly");
        // The server is down (503, no body): nothing is added and the text stays for another try.
        System.setProperty("stubserver.down", "true");
        tap(R.id.itemInfoAddBtn);
        answered(main.retrofitNotLoc);
        System.clearProperty("stubserver.down");
        // Neither the count nor the message has changed.
        assertEquals("9", text(R.id.info_item_comment_count));
        assertEquals("Quick and friendly", text(R.id.commentMessageEdt));
        tap(R.id.itemInfoAddBtn);
        waitFor("the new comment", () -> text(R.id.info_item_comment_count).equals("10"));
        // The new comment shows as row 9, the form closes, and the comment is in the stored info
        // and on the server.
        assertEquals("Quick and friendly", comment(9, R.id.commentLbl));
        assertEquals(GONE, vis(R.id.info_item_add_comment));
        assertEquals("Quick and friendly", db.getInfoById(101).comments.get(9).text);
        assertTrue(server("/bitmap/atm/1/info").toString().contains("Quick and friendly"));

        // Comment 2 (0 likes, 1 dislike): like, switch to dislike and back, undo each.
        commentLikes(like, "1/1", 1);
        commentLikes(dislike, "0/2", 2);
        commentLikes(like, "1/1", 1);
        // A second like undoes the like: 0/1.
        commentLikes(like, "0/1", 0);
        commentLikes(dislike, "0/2", 2);
        commentLikes(dislike, "0/1", 0);

        // A comment whose answer comes after the screen was left reaches the server all the same.
        tap(R.id.info_item_add_comment_btn);
        ((TextView) main.findViewById(R.id.commentMessageEdt)).setText("Sent while leaving");
        tap(R.id.itemInfoAddBtn);
        // The screen is left before the answer arrives; the pending transaction is run so the list
        // is showing when the answer is handled.
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        answered(main.retrofitNotLoc);
        // The list is the current screen, and the comment reached the server all the same.
        assertEquals(ListFragment.class, ScreensTest.screen(main).getClass());
        assertTrue(server("/bitmap/atm/1/info").toString().contains("Sent while leaving"));
    }
}
