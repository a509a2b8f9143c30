/*
 * Entry screen that applies the saved interface language and then either moves straight on or
 * offers a Facebook login or a way to continue without one. When SystemContext reports an existing
 * Facebook login, it forwards at once. Otherwise, buttons start a publish-permission login or skip
 * it, and the login result comes back through onActivityResult into the CallbackManager.
 * showMainActivity opens PostActivity after a successful login and MainActivity otherwise, each in
 * a new task. When the activity was launched with the login extra, it instead finishes with
 * RESULT_OK. Each path logs a select_content analytics event.
 */
package com.garranor;

import Classes.LocaleManager;
import Classes.SystemContext;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity {

    /**
     * Receives the login result passed on from onActivityResult.
     */
    private CallbackManager callbackManager;
    /**
     * Taken from the launching intent. When true, the activity returns a result to its caller
     * instead of opening a new screen.
     */
    private boolean login;
    private SystemContext mContext;
    private Button withoutFacebook;
    private FirebaseAnalytics mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before any CallbackManager or LoginManager use.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        String currLanguage = SystemContext.getInstance().getSaveLanguage(this);

        // A saved code that is not in the supported list falls back to English. For example, a
        // saved fr with no fr Locale in the list gives en.
        if (currLanguage.compareTo("en") != 0) {
            boolean languageNotInList = true;
            for (Locale language : SystemContext.getInstance().getLanguageList()) {
                if (currLanguage.compareTo(language.getLanguage()) == 0)
                    languageNotInList = false;
            }

            if (languageNotInList) {
                LocaleManager.setNewLocale(this, "en");
            } else {
                LocaleManager.setNewLocale(this, currLanguage);
            }
        } else {
            LocaleManager.setNewLocale(this, "en");
        }

        BitmapApplication application = (BitmapApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_login);

        mContext = SystemContext.getInstance();
        // The extra's key comes from a string resource. When it is set, any Facebook session is
        // logged out before the rest of the screen is set up.
        boolean logout= getIntent().getBooleanExtra( getString(R.string.logut_text) ,false);

        if (logout)
            LoginManager.getInstance().logOut();

        login = getIntent().getBooleanExtra(getString(R.string.login_text),false);

        // With a login already present, it forwards as a plain entry to MainActivity (or returns a
        // result) and returns before any button is wired.
        if (SystemContext.isFacebookLogin( ))
        {
            showMainActivity(false);
            return;
        }


        withoutFacebook = (Button)findViewById(R.id.without_login);
        withoutFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Login With FB");
                params.putString("select_content", "Without FB");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                showMainActivity(false);
            }
        });


        // The callback below is registered on this instance, which is the one onActivityResult
        // passes results to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Login With FB");
                        params.putString("select_content", "Success");
                        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        showMainActivity(true);
                    }

                    @Override
                    public void onCancel() {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Login With FB");
                        params.putString("select_content", "Cancel");
                        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Login With FB");
                        params.putString("select_content", "Error");
                        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        Log.e("FB",exception.getMessage());
                    }
                });


        Button loginButton = (Button)findViewById(R.id.login_button);
        loginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login does not start when SystemContext reports that the device is offline.
                if (!SystemContext.isOnline(LoginActivity.this,true))
                        return;
                // Requests page publishing and page management permissions.
                LoginManager.getInstance().logInWithPublishPermissions(LoginActivity.this,
                        Arrays.asList("publish_pages","manage_pages"));
            }

        });


        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,"Login");
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);


    }



    private void showMainActivity( boolean post){

        if (!login) {
            // The flags clear the existing task, so Back does not return to the login screen.
            Intent intent = new Intent(LoginActivity.this,  post ? PostActivity.class : MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else{
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Every activity result goes to the Facebook callback manager, which dispatches it to the
         // registered login callback.
         callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
