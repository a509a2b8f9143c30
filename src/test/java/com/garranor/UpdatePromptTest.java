/*
 * Each test starts the main activity via DataTest, raises the stub server's store version, taps
 * the update menu item and checks that the dialog's positive button opens the store listing.
 */
package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** After a refresh, a newer version on the store page brings the update dialog. */
public class UpdatePromptTest extends AppTest {

    /** The update dialogs shown, once the version checks queued so far have answered. */
    static List<AlertDialog> updateDialogs(MainActivity main) {
        // A marker task on the serial executor runs only after every task queued before it, so its
        // flag turning true means those checks have finished.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("the version check", done::get);
        // Runs whatever those tasks posted to the main thread before the dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();
        String title = main.getString(R.string.update_app_title);
        // Only alert dialogs titled with update_app_title count, so other dialogs left from
        // earlier steps are ignored.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).map(d -> (AlertDialog) d)
                .filter(d -> title.equals(String.valueOf(shadowOf(d).getTitle()))).collect(Collectors.toList());
    }

    @After
    public void storeVersionBack() {
        StubServer.setStoreVersion(null);
    }

    @Test
    public void newerStoreVersionPromptsAndOpensTheStore() {
        MainActivity main = DataTest.start();
        assertEquals(0, updateDialogs(main).size());

        StubServer.setStoreVersion("1.1");
        shadowOf(main).clickMenuItem(R.id.update_menu_btn);
        waitFor("the update dialog", () -> updateDialogs(main).size() == 1);
        AlertDialog dialog = updateDialogs(main).get(0);
        // Cleared so the next started activity read below is the one the button starts.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garranor", store.getDataString());
    }
}
