// Stand-in for the Facebook SDK: show starts FacebookActivity for result (request code
// FacebookActivity.SHARE_REQUEST, the link as data); the answer goes to the registered callback
// (see CallbackManager).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Registry) callbackManager).register(FacebookActivity.SHARE_REQUEST, callback, data -> new Sharer.Result());
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class).setData(content.getContentUrl()),
                FacebookActivity.SHARE_REQUEST);
    }
}
