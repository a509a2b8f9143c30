// Stand-in for the Facebook SDK: the signed-in user (see FacebookSdk).
package com.facebook;

public final class Profile {
    static Profile current;

    private final String id;
    private final String firstName;

    /**
     * The SDK requires a non-empty id here; this stub takes any.
     */
    public Profile(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
        FacebookSdk.save();
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }
}
