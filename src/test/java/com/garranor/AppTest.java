package com.garranor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Classes.SystemContext;

import android.os.Looper;

import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server runs, and each test starts from a fresh server state,
 * no login, no analytics events and a new SystemContext.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetState() {
        StubServer.reset();
        System.clearProperty("stubserver.down");
        SystemContext.instance = null;
        LoginManager.getInstance().logOut();
        FirebaseAnalytics.events.clear();
        // Android creates the manifest's providers (Picasso's) before the app; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Waits until retrofit's calls are answered, then lets the main looper run their callbacks. */
    public static void answered(Retrofit retrofit) {
        waitFor("the answers", () -> ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the app's background work run until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
