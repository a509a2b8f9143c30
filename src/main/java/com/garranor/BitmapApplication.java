/*
 * Sets up ACRA crash reporting with BitmapReportSenderfactory as soon as the base context is
 * attached, and hands out a single FirebaseAnalytics instance, created on first request.
 */
package com.garranor;

import Network.BitmapReportSenderfactory;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

/**
 * The application: sends crash reports through BitmapReportSender and holds the analytics
 * tracker that the screens log to.
 */
public class BitmapApplication extends Application {

    private FirebaseAnalytics mTracker;

    @Override
    protected void attachBaseContext(Context base) {
        // ACRA is set up here, before onCreate; a configuration error is only printed, and crash
        // reports are then not set up.
        super.attachBaseContext(base);

        try {
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setReportSenderFactoryClasses(BitmapReportSenderfactory.class)
                    .build());
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so threads asking at the same moment share one instance.
     */
    public synchronized FirebaseAnalytics getDefaultTracker() {
        if (mTracker == null) {
            mTracker = FirebaseAnalytics.getInstance(this);
        }
        return mTracker;
    }
}
