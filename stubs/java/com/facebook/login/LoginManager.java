// Stand-in for the Facebook SDK: sign-in starts FacebookActivity for result (request code
// FacebookActivity.LOGIN_REQUEST); a RESULT_OK answer with EXTRA_USER_ID becomes the current
// AccessToken and Profile (see CallbackManager).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(FacebookActivity.LOGIN_REQUEST, callback, data -> {
            String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
            if (userId == null)
                return null;
            // The token string is random, not one issued by Facebook.
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME)));
            return new LoginResult(token);
        });
    }

    /**
     * The permissions are ignored; the SDK throws for a read permission among them and asks for
     * the rest.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.LOGIN_REQUEST);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
