// Stand-in for the Facebook SDK's sign-in and share screen. Nothing can be signed in to here:
// when really started it answers RESULT_CANCELED at once. A run or test answers the started
// intent itself: RESULT_OK (for a login with EXTRA_USER_ID and EXTRA_FIRST_NAME), RESULT_CANCELED,
// or an EXTRA_ERROR message.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final int LOGIN_REQUEST = 64001;
    public static final int SHARE_REQUEST = 64002;
    public static final String EXTRA_USER_ID = "com.facebook.USER_ID";
    public static final String EXTRA_FIRST_NAME = "com.facebook.FIRST_NAME";
    public static final String EXTRA_ERROR = "com.facebook.ERROR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
