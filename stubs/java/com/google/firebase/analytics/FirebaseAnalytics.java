// Stand-in for Firebase Analytics: every logged event is kept in the static list events (for
// runs and tests) and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    /** Each logged event: its name and a copy of its parameters. */
    public static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        events.add(Pair.create(name, copy));
        Log.i("Analytics", name + " " + copy);
    }
}
