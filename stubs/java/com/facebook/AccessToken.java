// Stand-in for the Facebook SDK: the signed-in user's token (see FacebookSdk).
package com.facebook;

public final class AccessToken {
    static AccessToken current;

    private final String token;
    private final String userId;

    /**
     * The SDK rejects a null or empty token; this stub doesn't.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        FacebookSdk.save();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
