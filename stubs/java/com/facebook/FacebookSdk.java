// Stand-in for the Facebook SDK: the current AccessToken and Profile are kept in memory and in
// the application's preferences; sdkInitialize reads them back, so a saved login survives a
// restart.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    private static SharedPreferences preferences;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        AccessToken.current = userId == null ? null : new AccessToken(preferences.getString("token", ""), userId);
        Profile.current = userId == null ? null : new Profile(userId, preferences.getString("first_name", null));
    }

    /** Writes the current login (a null value removes its key); nothing before sdkInitialize. */
    static void save() {
        if (preferences == null)
            return;
        AccessToken token = AccessToken.current;
        Profile profile = Profile.current;
        preferences.edit()
                .putString("token", token == null ? null : token.getToken())
                .putString("user_id", token == null ? null : token.getUserId())
                .putString("first_name", profile == null ? null : profile.getFirstName())
                .apply();
    }
}
