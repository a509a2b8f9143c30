package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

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
}
