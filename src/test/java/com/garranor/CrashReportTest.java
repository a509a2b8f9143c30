package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A crash ends, through ACRA as the application sets it up, in a report on the report server. */
public class CrashReportTest extends AppTest {

    /**
     * ACRA keeps the application it was first set up with in statics, and Robolectric keeps classes
     * (not applications) from test to test: forgetting it lets this test's application set ACRA
     * up, as the one application of a process does on a device.
     */
    @BeforeClass
    public static void forgetEarlierApplications() throws Exception {
        for (String name : new String[] {"mApplication", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void crashIsPostedToTheReportServer() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        ACRA.getErrorReporter().handleException(new RuntimeException("test crash"), false);

        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        // The report server is down: the report is kept, and the next sending delivers it.
        System.setProperty("stubserver.down", "true");
        Robolectric.buildIntentService(SenderService.class, send).create().handleIntent();
        System.clearProperty("stubserver.down");
        assertEquals(1, RuntimeEnvironment.getApplication().getDir("ACRA-approved", 0).list().length);
        assertTrue(StubServer.bugReports().isEmpty());
        Robolectric.buildIntentService(SenderService.class, send).create().handleIntent();
        assertEquals(0, RuntimeEnvironment.getApplication().getDir("ACRA-approved", 0).list().length);

        waitFor("the report on the server", () -> !StubServer.bugReports().isEmpty());
        String report = StubServer.bugReports().get(0);
        for (String field : new String[] {"Package: com.garranor\n", "Version: 1\n", "Android: 15\n", "Manufacturer: ", "Model: ", "Date: "})
            assertTrue(field, report.contains(field));
        assertTrue(report.contains("\n\njava.lang.RuntimeException: test crash\n\tat com.garranor.CrashReportTest"));
    }
}
