/*
 * Screen shown after a fresh Facebook login that offers to publish a post before the main screen.
 * If the checkbox is ticked, Continue passes a share callback and the CallbackManager to
 * SystemContext.postToFacebookEx, and the share result comes back through onActivityResult. If it
 * is not ticked, Continue goes straight on. Each outcome logs a "Post to FB" analytics event and
 * then opens MainActivity in a new task. Only a successful share records that the post was
 * created.
 */
package com.garranor;

import Classes.SystemContext;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PostActivity extends AppCompatActivity  {

    /**
     * Receives the share result that onActivityResult passes on.
     */
    CallbackManager callbackManager;
    /**
     * Its state decides whether Continue shares the post or skips it.
     */
    CheckBox cb;
    private FirebaseAnalytics mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        BitmapApplication application = (BitmapApplication) getApplication();
        mTracker = application.getDefaultTracker();

        TextView postText = (TextView)findViewById(R.id.post_text);

        postText.setText(getString(R.string.post_text));


        callbackManager = CallbackManager.Factory.create();
        cb = (CheckBox) findViewById(R.id.post_checkbox);

        Button postButton = (Button) findViewById(R.id.post_continue);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb.isChecked()) {


                    SystemContext.getInstance().postToFacebookEx(PostActivity.this,
                            callbackManager,
                            new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Post to FB");
                                    params.putString("select_content", "Success");
                                    mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                    // The post is recorded in SystemContext before leaving the
                                    // screen.
                                    SystemContext.getInstance().saveFacebookLoginPostCreated(PostActivity.this);
                                    showMainActivity();

                                }

                                @Override
                                public void onCancel() {
                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Post to FB");
                                    params.putString("select_content", "Cancel");
                                    mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                    // Cancel, like error, still moves on to the main screen.
                                    showMainActivity();
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Post to FB");
                                    params.putString("select_content", "Error");
                                    mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                    showMainActivity();
                                }
                            });
                }
                else {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Post to FB");
                    params.putString("select_content", "Continue Without Post");
                    mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    showMainActivity();
                }
            }
        });

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,"Post to FaceBook");
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);
    }

    /**
     * Opens MainActivity in a fresh task, so Back cannot return to this screen.
     */
    private void showMainActivity(){
        Intent intent = new Intent(PostActivity.this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callbacks above only fire if results are forwarded here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
