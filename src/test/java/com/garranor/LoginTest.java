/*
 * Robolectric tests for the login flow. LoginActivity either skips login and goes to MainActivity,
 * or starts FacebookActivity and, on success, goes on to PostActivity; the test feeds the Facebook
 * result back by hand with receiveResult. The tests check that a login is kept for the next start,
 * that PostActivity always continues to the map, and that the options menu logs in for a result,
 * loads the user's likes into DBHelper and logs out after a confirm dialog. Login state lives in
 * SystemContext and carries over between activities, so logIn is also used by other test classes
 * to put the app in a logged-in state.
 */
package com.garranor;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.facebook.FacebookActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import Classes.DBHelper;
import Classes.SystemContext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    /**
     * Clears activities that were already queued, so the returned intent is the one this click
     * started, or null if it started none.
     */
    static Intent tap(Activity activity, int viewId) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the view and answers the Facebook screen it starts; returns the activity started next. */
    static Intent answerFacebook(Activity activity, int viewId, int resultCode, Intent data) {
        // Checks that the tap opens FacebookActivity before answering it. The result code and data
        // are then delivered back to the same activity, and whatever it starts in response is
        // returned.
        Intent facebook = tap(activity, viewId);
        assertOpens(FacebookActivity.class, facebook);
        shadowOf(activity).receiveResult(facebook, resultCode, data);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent answer(String key, String value) {
        return new Intent().putExtra(key, value);
    }

    /** Logs user 1001 in; returns the started PostActivity intent. */
    static Intent logIn() {
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        // A RESULT_OK answer carrying a user id is the only answer form in these tests that counts
        // as a login.
        return answerFacebook(login, R.id.login_button, RESULT_OK, answer(EXTRA_USER_ID, "1001"));
    }

    static void assertOpens(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutLoginOpensTheMap() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.without_login).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("the map screen", () -> main.getFragmentManager().findFragmentByTag("FRAGMENT_1") != null);
        assertNotNull(main.findViewById(R.id.map_parent));
    }

    @Test
    public void facebookLoginOpensThePostScreenAndIsKeptForTheNextStart() {
        LoginActivity login = buildActivity(LoginActivity.class).setup().get();
        // A cancelled answer and an answer carrying an error both start nothing and leave the
        // login flag false.
        assertNull(answerFacebook(login, R.id.login_button, RESULT_CANCELED, null));
        assertNull(answerFacebook(login, R.id.login_button, RESULT_OK, answer(EXTRA_ERROR, "failed")));
        assertFalse(SystemContext.isFacebookLogin());

        assertOpens(PostActivity.class, logIn());
        // A fresh LoginActivity forwards straight to MainActivity, which shows the login from
        // logIn was kept.
        LoginActivity next = buildActivity(LoginActivity.class).setup().get();
        assertOpens(MainActivity.class, shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void postScreenGoesOnToTheMapWhateverTheOutcome() {
        PostActivity post = buildActivity(PostActivity.class, logIn()).setup().get();
        // With the checkbox not ticked, continue opens the map directly without going through
        // Facebook.
        assertOpens(MainActivity.class, tap(post, R.id.post_continue));

        // Once the box is ticked, continue goes through Facebook. Cancel and error still lead to
        // the map, but only a RESULT_OK answer without an error marks the post as created.
        post.findViewById(R.id.post_checkbox).performClick();
        assertOpens(MainActivity.class, answerFacebook(post, R.id.post_continue, RESULT_CANCELED, null));
        assertOpens(MainActivity.class, answerFacebook(post, R.id.post_continue, RESULT_OK, answer(EXTRA_ERROR, "failed")));
        assertFalse(SystemContext.getInstance().isFacebookLoginPostCreated(post));
        assertOpens(MainActivity.class, answerFacebook(post, R.id.post_continue, RESULT_OK, null));
        assertTrue(SystemContext.getInstance().isFacebookLoginPostCreated(post));
    }

    @Test
    public void menuLogsInForAResultLoadsTheHistoryAndLogsOutAfterConfirming() {
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        // mMenu is filled only once the options menu is created, so the test polls for it first.
        waitFor("the options menu", () -> main.mMenu != null);
        MenuItem item = main.mMenu.findItem(R.id.logout_menu_btn);
        assertEquals("Login", item.getTitle().toString());

        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.logout_menu_btn);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The menu starts LoginActivity for a result with request code 222.
        assertEquals(222, request.requestCode);
        LoginActivity login = buildActivity(LoginActivity.class, request.intent).setup().get();
        // Started for a result, the login finishes instead of starting the next screen. Its result
        // code is then handed back to MainActivity, which switches the menu title to Logout.
        assertNull(answerFacebook(login, R.id.login_button, RESULT_OK, answer(EXTRA_USER_ID, "1001")));
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        assertEquals("Logout", item.getTitle().toString());

        DBHelper db = new DBHelper(main);
        // The user's likes arrive asynchronously; the comment like is polled as the marker that
        // the history has been stored. In that history, terminal 1 is stored with status 1 and
        // terminal 4 with status 2.
        waitFor("the user's history", () -> db.getCommentLikeByCommentId(1) != null);
        assertEquals(1, db.getTerminalLikeByTerminalId(1).status);
        assertEquals(2, db.getTerminalLikeByTerminalId(4).status);
        assertEquals(1, db.getCommentLikeByCommentId(1).status);

        // While logged in, the same menu item asks for confirmation instead of starting a login.
        shadowOf(main).clickMenuItem(R.id.logout_menu_btn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clearNextStartedActivities();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued tasks so that the logout started by the positive button
        // has taken place before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity logout = buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(SystemContext.isFacebookLogin());
        // After logout, a new LoginActivity stays on its own screen instead of forwarding to the
        // map.
        assertNull(shadowOf(logout).getNextStartedActivity());
    }
}
