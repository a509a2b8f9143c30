/*
 * Runs the app's main screen: one container swaps between a map, a list, an info page and a
 * terminal detail view, driven by the toolbar buttons and the back key through the shared
 * activeFragment, terminalFragmentActive and iSelectedIndex fields. At startup it applies the
 * saved language, builds two Retrofit services and syncs terminals. A server delta keyed by a
 * stored version patches both the local DB and the list in the SystemContext singleton; when
 * offline or on failure the DB alone is read. Each finished load then chains downloadUserData,
 * which merges a Facebook user's like history and downloads like counts, and updateMap, which
 * refreshes the visible tab and checks the store for a newer app version. Loads share one wait
 * dialog opened by showWait and released by closeWait, and location updates run from permission
 * grant until onDestroy.
 */
package com.garranor;

import Classes.DBHelper;
import Classes.LocaleManager;
import Classes.MyLocationListener;
import Classes.SystemContext;
import Classes.WaitDialog;

import Fragments.GglMapFragment;
import Fragments.InfoFragment;
import Fragments.ListFragment;
import Fragments.TerminalFragment;

import Model.Currency;
import Model.FilterItem;
import Model.LikeStatus;
import Model.Likes;
import Model.Terminal;
import Model.Updater;
import Model.UserHistory;

import Network.HttpTask;
import Network.ServerApi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.Profile;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends BaseActivity {
    /**
     * Tags under which each fragment is put into the container. The click handlers, showAbout and
     * showItem test findFragmentByTag with them to learn what is attached right now, so each tag
     * must stay unique to its fragment.
     */
    static final String TAG_MAP = "FRAGMENT_1";
    static final String TAG_LIST = "FRAGMENT_2";
    static final String TAG_INFO = "FRAGMENT_3";
    static final String TAG_TERMINAL = "FRAGMENT_4";
    private static final String TAG = "TEST_APP";

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; both sides must use this same constant.
     */
    public static final int LOCATION_PERMISSION = 150;

    FrameLayout container;
    FrameLayout mapContainer;
    LinearLayout buttonPanel;

    /**
     * Tab last chosen: 0 map, 1 list, 2 info, as set in showMapFragment, showList and showInfo.
     * Showing the terminal detail does not change it, so it still names the tab underneath.
     */
    int iSelectedIndex;

    GglMapFragment mapFragment;
    InfoFragment infoFragment;
    ListFragment listFragment;
    TerminalFragment terminalFragment;

    /**
     * True while the terminal detail fragment fills the container in place of activeFragment.
     * showItem sets it; showMapFragment, showActiveFragment, showInfo and the list button clear
     * it.
     */
    boolean terminalFragmentActive = false;

    /**
     * Tab fragment that the terminal detail returns to; showItem leaves it unchanged. It stays
     * null after a recreation with saved state, because only a fresh start assigns the map here,
     * and until a tab is chosen the filter, currency and language buttons then do nothing.
     */
    BaseFragment activeFragment = null;

    ImageButton mapBtn;
    ImageButton listBtn;
    ImageButton infoBtn;
    ImageButton filterBtn;

    DBHelper dbHelper;

    SystemContext systemContext;

    /**
     * Own destroyed flag, set in onDestroy, so closeWait can bail out even on API levels that lack
     * isDestroyed.
     */
    private boolean mIsDestroyed;

    private GoogleApiClient client;

    /**
     * Two Retrofit clients over the same ServerApi interface but different base URLs from
     * SystemContext. serverApi serves the terminal and currency calls, and serverApiNotLoc serves
     * the likes and user history calls.
     */
    Retrofit retrofit;
    ServerApi serverApi;
    Retrofit retrofitNotLoc;
    ServerApi serverApiNotLoc;
    WaitDialog waitDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getWindowManager().getDefaultDisplay().getHeight();
        getWindowManager().getDefaultDisplay().getWidth();
    }

    LocationManager locationManager;
    // keeps the device's fixes coming while the activity lives; removed in onDestroy
    private final MyLocationListener locationListener = new MyLocationListener();
    FirebaseAnalytics mTracker;

    /**
     * Order matters here. The language is applied before the layout and any string resource are
     * read. The Retrofit clients are built before downloadTerminals uses serverApi. The list
     * button listener uses infoBtn and filterBtn, which are assigned further down, but that is
     * fine because no click can arrive before onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fixed to portrait, so turning the device does not rotate the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        systemContext = SystemContext.getInstance();

        // After a language change the terminals are downloaded afresh in the new language.
        if (getIntent().getBooleanExtra("LocaleChange", false))
            systemContext.saveVersion(this, 0);
        
        String  language = SystemContext.getInstance().getSaveLanguage(this);

        // Picks the UI language. "en" is applied directly. Any other saved code is applied only if
        // some Locale in SystemContext's language list has the same language code; otherwise
        // English is the fallback. Example: a saved "de" with a list that has no German entry
        // gives "en".
        if (language.compareTo("en") == 0) {
            LocaleManager.setNewLocale(this, "en");
        }
        else {
            boolean notFound = true;
            List<Locale> localeList = SystemContext.getInstance().getLanguageList();

            for (Locale l : localeList) {
                if (language.compareTo(l.getLanguage()) == 0) {
                    notFound = false;
                }
            }
            if (notFound) {
                LocaleManager.setNewLocale(this, "en");
            }
            else {
                LocaleManager.setNewLocale(this, language);
            }
        }
        // read once the language is set, so that it matches the list's own unknown-hours text
        systemContext.setWorkingHoursUnknown(getResources().getString(R.string.working_hours_unknown));

        // DB helper for this activity's delta sync; loadDataFromDB and downloadUserData open their
        // own DBHelper instances instead.
        dbHelper = new DBHelper(this);
        
        // Analytics logger taken from the application object, used by the share, language and
        // currency filter buttons and by showLanguage.
        mTracker = ((BitmapApplication) getApplication()).getDefaultTracker();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.logo_tb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        systemContext.loadItemImageSize(this);

        container = (FrameLayout) findViewById(R.id.container);
        mapContainer = (FrameLayout) findViewById(R.id.mainMapFragment);
        buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);

        // All four fragments are created once here and reused; every tab switch puts these same
        // instances back into the container rather than building new ones.
        mapFragment = new GglMapFragment();
        infoFragment = new InfoFragment();
        listFragment = new ListFragment();
        terminalFragment = new TerminalFragment();

        mIsDestroyed = false;

        // Both clients get their settings from provideOkHttpClient, but each call there builds its
        // own OkHttpClient with 50 second timeouts.
        retrofit = new Retrofit.Builder()
                .baseUrl(systemContext.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(provideOkHttpClient())
                .build();

        serverApi = retrofit.create(ServerApi.class);

        retrofitNotLoc = new Retrofit.Builder()
                .baseUrl(systemContext.getBaseUrlNotLoc())
                .addConverterFactory(GsonConverterFactory.create())
                .client(provideOkHttpClient())
                .build();

        serverApiNotLoc = retrofitNotLoc.create(ServerApi.class);

        // Only a fresh start adds the map. After a recreation the FragmentManager restores the
        // earlier fragments itself, so adding again would stack a second map.
        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // cost that this change may be lost on restore.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container,
                    mapFragment, TAG_MAP);

            transaction.commitAllowingStateLoss();

            activeFragment = mapFragment;
            iSelectedIndex = 0;
        }

        mapBtn = (ImageButton) findViewById(R.id.mainMapBtn);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored when the map tab is already selected or a map-tagged fragment is
                // attached. Opening a terminal from the map keeps iSelectedIndex at 0, so this
                // button does nothing while the detail covers the map; the back key returns there
                // instead.
                if ((iSelectedIndex != 0) && getFragmentManager().findFragmentByTag(TAG_MAP) == null) {
                    showMapFragment();
                }
            }
        });

        listBtn = (ImageButton) findViewById(R.id.mainListBtn);

        listBtn.setAlpha(0.59f);
        listBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts when the list is not already the tab, or whenever the terminal detail is
                // attached, so it also closes a detail opened from the list. Button alphas mark
                // the selection: 1.0 for the chosen tab and 0.59 for the rest, and the filter
                // button is always dimmed here.
                if ((iSelectedIndex != 1 && getFragmentManager().findFragmentByTag(TAG_LIST) == null)
                        || getFragmentManager().findFragmentByTag(TAG_TERMINAL) != null) {

                    mapBtn.setAlpha(0.59f);
                    listBtn.setAlpha(1.0f);
                    infoBtn.setAlpha(0.59f);

                    filterBtn.setAlpha(0.59f);

                    // Cleared before showList, which removes only activeFragment and relies on
                    // replace to drop the detail from the container.
                    terminalFragmentActive = false;
                    showList();
                }
            }
        });

        infoBtn = (ImageButton) findViewById(R.id.mainInfoBtn);

        infoBtn.setAlpha(0.59f);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbout();
            }
        });

        filterBtn = (ImageButton) findViewById(R.id.mainFilterBtn);
        filterBtn.setAlpha(0.59f);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter dialog belongs to the map and list fragments only; with the detail on
                // top, or on the info tab, the click is dropped.
                if (activeFragment != null && !terminalFragmentActive && (activeFragment == mapFragment ||
                        activeFragment == listFragment)) {

                    activeFragment.showFilter();
                }
            }
        });

        ImageButton shareBtn = (ImageButton) findViewById(R.id.mainShareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a select-content analytics event, then opens the system chooser with the
                // plain-text share message from resources.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MainAvtivity");
                params.putString("select_content", "Share");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
                startActivity(Intent.createChooser(intent, ""));
            }
        });

        ImageButton languageBtn = (ImageButton) findViewById(R.id.mainLaguageBtn);
        languageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the fragment check, so it is recorded even when the
                // click is then ignored.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Language");
                params.putString("select_content", "Show Change Language Dialog");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // Language can be changed from the map, list or info tab, but not while a terminal
                // detail is shown.
                if (activeFragment != null && !terminalFragmentActive && (activeFragment == mapFragment ||
                        activeFragment == listFragment || activeFragment == infoFragment)) {
                    activeFragment.showLanguage();
                }
            }
        });

        ImageButton currencyFilterBtn = (ImageButton) findViewById(R.id.mainCurrencyFilterBtn);
        currencyFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the language button, the event is logged whether or not the dialog is
                // then shown.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Filter");
                params.putString("select_content", "Show Change Filter Dialog");
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // Same gate as the filter button: map or list only, and never over a terminal
                // detail.
                if (activeFragment != null && !terminalFragmentActive && (activeFragment == mapFragment ||
                        activeFragment == listFragment)) {
                    activeFragment.showCurrencyFilter();
                }
            }
        });

        // Starts the terminal sync at once. Currencies are fetched only when the filter list held
        // by the SystemContext singleton is empty, because loadFilterCurrencies appends to that
        // list and the list outlives a restart of this activity, such as after a language change.
        downloadTerminals(true, false);
        if (systemContext.getCurrFilterList().isEmpty())
            loadFilterCurrencies();

        // App Indexing client; it is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission, the request is made only on Android 6 and later, where
        // runtime permissions exist, and onRequestPermissionsResult subscribes once it is granted.
        // With permission, each provider is subscribed only if the device has it and it is
        // enabled. A minimum time and distance of 0 deliver every fix to locationListener.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            }
        } else {

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates
                        (LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates
                        (LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    /**
     * Relaunches this activity with its own intent, no transition animation and the LocaleChange
     * extra. That extra makes the next onCreate reset the stored data version to 0, so
     * downloadTerminals fetches the whole terminal list again in the new language.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("LocaleChange", true);
        finish();
        startActivity(intent);
    }

    /**
     * Subscribes to location updates once the user grants the request made in onCreate. Unlike
     * onCreate, providers are checked here only for existence, not for being enabled.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checks permission again before requestLocationUpdates, which needs it; this
                    // returns only if both fine and coarse location are denied.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates
                                (LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }

                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates
                                (LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                }
            }
        }
    }

    private boolean web_update() {
        String curVersion = null;
        String newVersion = null;
        boolean updateAvailable = false;
        try {
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id="
                    + this.getPackageName())
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();
            updateAvailable = value(curVersion) >= value(newVersion) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return updateAvailable;
    }

    private long value(String string) {
        string = string.trim();
        if( string.contains( "." )){
            final int index = string.lastIndexOf( "." );
            return value( string.substring( 0, index ))*100L+value( string.substring( index+1 ));
        }else{
            return Long.valueOf( string );
        }
    }

    /**
     * Exposes the service bound to the localized base URL; getServerApiNotLoc exposes the one
     * bound to the other base URL.
     */
    public ServerApi getServerApi() {
        return serverApi;
    }

    public ServerApi getServerApiNotLoc() {
        return serverApiNotLoc;
    }

    /**
     * Opens the info tab unless it is already the chosen tab or an info-tagged fragment is
     * attached. With a detail shown over the info tab, iSelectedIndex is still 2, so this does
     * nothing.
     */
    @Override
    public void showAbout() {
        if ((iSelectedIndex == 2) || getFragmentManager().findFragmentByTag(TAG_INFO) != null) {
            return;
        }

        showInfo();
    }

    /**
     * Switches the container to the info fragment, marks info as the chosen tab and clears the
     * detail flag. Unlike showAbout it does not check whether info is already showing.
     */
    public void showInfo() {
        mapBtn.setAlpha(0.59f);
        listBtn.setAlpha(0.59f);
        infoBtn.setAlpha(1.0f);
        filterBtn.setAlpha(0.59f);

        iSelectedIndex = 2;
        terminalFragmentActive = false;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (activeFragment != null) {
            transaction.remove(activeFragment);
        }
        activeFragment = infoFragment;
        transaction.replace(R.id.container, infoFragment, TAG_INFO);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the map tab. It removes whichever fragment currently fills the container: the detail
     * if one is open, otherwise the active tab. It then puts the map in under TAG_MAP and makes it
     * activeFragment.
     */
    public void showMapFragment() {

        mapBtn.setAlpha(1.0f);
        listBtn.setAlpha(0.59f);
        infoBtn.setAlpha(0.59f);
        filterBtn.setAlpha(0.59f);

        iSelectedIndex = 0;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (terminalFragmentActive) {
            transaction.remove(terminalFragment);
        } else {
            if (activeFragment != null) {
                transaction.remove(activeFragment);
            }
        }

        terminalFragmentActive = false;

        activeFragment = mapFragment;
        transaction.replace(R.id.container, mapFragment, TAG_MAP);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the terminal detail over the current tab. It returns early when the detail is already
     * attached, unless reloadFragment asks for it again; when SystemContext has no edited terminal
     * or no terminal list; or when that list is empty. activeFragment and iSelectedIndex stay as
     * they are, so back and showActiveFragment can return to that tab.
     */
    public void showItem(boolean reloadFragment) {
        if (getFragmentManager().findFragmentByTag(TAG_TERMINAL) != null && !reloadFragment) {
            return;
        }

        if (systemContext.getEditedTerminal() == null || systemContext.getTerminals() == null) {
            return;
        }

        if (systemContext.getTerminals() != null && systemContext.getTerminals().size() == 0) {
            return;
        }

        terminalFragmentActive = true;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (activeFragment != null) {
            transaction.remove(activeFragment);
        }

        transaction.replace(R.id.container,
                    terminalFragment, TAG_TERMINAL);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Closes the detail and returns to activeFragment. The map case is handed to showMapFragment,
     * so button alphas and iSelectedIndex are reset too. For the list or info tab, the fragment is
     * put back under its own tag without touching the buttons.
     */
    public void showActiveFragment() {
        if (activeFragment == mapFragment) {
            showMapFragment();
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (transaction == null) {
            return;
        }

        if (terminalFragmentActive) {
            transaction.remove(terminalFragment);
        } else {
            if (activeFragment != null) {
                transaction.remove(activeFragment);
            }
        }

        if (terminalFragmentActive) {
            transaction.remove(terminalFragment);
        }

        // Only map, list and info are ever assigned to activeFragment, so any fragment that is not
        // map or list here is the info fragment.
        String fragmentTag;
        if (activeFragment == mapFragment) {
            fragmentTag = TAG_MAP;
        } else if (activeFragment == listFragment) {
            fragmentTag = TAG_LIST;
        } else {
            fragmentTag = TAG_INFO;
        }

        terminalFragmentActive = false;

        try {
            transaction.replace(R.id.container, activeFragment, fragmentTag);
            transaction.commitAllowingStateLoss();
        } catch (Exception exception) {

        }
    }

    /**
     * Connects the App Indexing client and starts a view action for the main page. onStop ends an
     * action built from the same title and URIs before disconnecting, so the two methods must keep
     * those values identical.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();

        Uri uri = Uri.parse("http://host/path");
        Uri uri1 = Uri.parse("android-app://com.garranor/http/host/path");

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                uri,
                uri1
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Uri uri = Uri.parse("http://host/path");
        Uri uri1 = Uri.parse("android-app://com.garranor/http/host/path");

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                uri,
                uri1
        );
        AppIndex.AppIndexApi.end(client, viewAction);

        client.disconnect();
    }

    /**
     * Stops location updates so the listener receives no fixes once the activity is gone.
     * mIsDestroyed is set after closeWait, so that flag does not cut short the close made here.
     */
    @Override
    protected void onDestroy() {
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        closeWait();
        mIsDestroyed = true;
        super.onDestroy();
    }

    /**
     * Creates the shared WaitDialog lazily and reuses it across loads. Every caller except
     * loadDataFromDB passes a null title.
     */
    public void showWait(String title) {
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }

        waitDialog.show(this, title);
    }

    /**
     * Does nothing once the activity is destroyed or finishing, so no dialog call is made on an
     * activity that is going away. The reference is dropped only when close returns 0; otherwise
     * the same dialog stays for the next showWait or closeWait. Exceptions thrown while closing
     * are swallowed.
     */
    public void closeWait() {
        if (mIsDestroyed) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }

        }

        if (isFinishing()) {
            return;
        }

        try {
            if (waitDialog != null) {
                if (waitDialog.close() == 0) {
                    waitDialog = null;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Sync requested through the base class; it runs downloadTerminals with the force flag set and
     * no update question.
     */
    @Override
    public void updateDatabase() {
        downloadTerminals(false, true);
    }

    /**
     * Used after a network failure to skip the toast and the DB load once the activity is gone. It
     * uses isDestroyed where the API offers it and isFinishing on older versions.
     */
    private Boolean isActivityGone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        } else {
            if (isFinishing()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds a client with 50 second connect, read and write timeouts; each call returns a new
     * client.
     */
    private OkHttpClient provideOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(50, TimeUnit.SECONDS);
        builder.readTimeout(50, TimeUnit.SECONDS);
        builder.writeTimeout(50, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Brings the terminal list up to date. When offline it falls back to loadDataFromDB. When
     * online it sends the stored data version to Listchanges and gets back deletes, updates,
     * creates and a new version. The DB and the SystemContext list are patched off the UI thread.
     * Then the version is saved and, on the UI thread, user data is fetched, the visible tab
     * refreshed and the wait dialog closed. An unsuccessful or failed call falls back to the DB.
     */
    private void downloadTerminals(boolean needAskUpdate, boolean isForceUpdate) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        if (!isConnected) {
            loadDataFromDB();
            return;
        }

        // Version 0 means nothing was synced yet, or a reset after a language change; in that case
        // the reply's creates become the whole in-memory list.
        final int version = systemContext.getVersion(this);

        showWait(null);

        Call<Updater> call = serverApi.Listchanges(Integer.toString(version));
            call.enqueue(new Callback<Updater>() {
            @Override
            public void onResponse(Call<Updater> call, final Response<Updater> response) {
                // Retrofit delivers this callback on the main thread, so the DB work moves to a
                // worker thread and the UI steps are posted back with runOnUiThread.
                if (response.isSuccessful()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // While the DB is written, the dialog title switches to the
                                    // loading text.
                                    waitDialog.setTitle(getResources().getString(R.string.loading_data));
                                }
                            });

                            // The DB is patched in a fixed order: deletes first, then updates,
                            // then creates.
                            dbHelper.removeTerminals(response.body().getDeletes());
                            dbHelper.updateAllTerminals(response.body().getUpdates());
                            dbHelper.addAllTerminals(response.body().getCreates());

                            if (version != 0) {
                                List<Terminal> list = systemContext.getTerminals();

                                // If nothing is in memory yet, the freshly patched DB is read
                                // whole instead of patching a list.
                                if (list == null) {
                                    list = dbHelper.getAllTerminal();
                                    systemContext.setTerminals(list);
                                } else {
                                    // Patches the in-memory list in the same order as the DB. Each
                                    // deleted id removes its first match. Each update replaces the
                                    // entry with the same id and is ignored if there is none. Each
                                    // create replaces a same-id entry or is appended. Example: ids
                                    // [1,2,3] with deletes [2], updates [3a] and creates [4,3b]
                                    // become [1,3b,4].
                                    for (int j = 0; j < response.body().getDeletes().length; ++j) {
                                        for (Terminal terminal : list) {
                                            if (terminal.id == response.body().getDeletes()[j]) {
                                                // Leaving the loop right after remove keeps the
                                                // for-each iterator from advancing over a changed
                                                // list, which for standard lists throws
                                                // ConcurrentModificationException.
                                                list.remove(terminal);
                                                break;
                                            }
                                        }
                                    }

                                    for (Terminal terminal : response.body().getUpdates()) {
                                        for (Terminal terminal1 : list) {
                                            if (terminal1.id == terminal.id) {
                                                int index = list.indexOf(terminal1);
                                                list.set(index, terminal);
                                                break;
                                            }
                                        }
                                    }

                                    for (Terminal terminal : response.body().getCreates()) {
                                        boolean found = true;
                                        for (Terminal terminal1 : list) {
                                            if (terminal1.id == terminal.id) {
                                                found = false;
                                                int index = list.indexOf(terminal1);
                                                list.set(index, terminal);
                                                break;
                                            }
                                        }
                                        if (found) {
                                            list.add(terminal);
                                        }
                                    }
                                }
                            } else {
                                systemContext.setTerminals(response.body().getCreates());
                            }

                            // The version is saved only after both the DB and the in-memory list
                            // are patched, so a sync that dies earlier asks for the same changes
                            // again next time.
                            systemContext.saveVersion(MainActivity.this, response.body().getVersion());
                            systemContext.saveAppVersion(MainActivity.this);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadUserData(false);
                                    updateMap(systemContext, false);
                                    closeWait();
                                }
                            });
                        }
                    });

                    thread.start();
                } else {
                    // A non-successful reply keeps the stored version and shows whatever the DB
                    // already holds.
                    loadDataFromDB();
                    closeWait();
                }
            }

            @Override
            public void onFailure(Call<Updater> call, Throwable t) {
                closeWait();

                // The toast and the DB fallback run only while the activity is still alive.
                if (isActivityGone()) {
                    return;
                }

                Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();

                loadDataFromDB();
            }
        });
    }

    private void downloadTerminalsWithHttpTask(boolean needAskUpdate, boolean isForceUpdate) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final boolean isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        final boolean dialog = needAskUpdate;
        final boolean force = isForceUpdate;

        waitDialog = new WaitDialog();

        if (isConnected) {
            currTask = new HttpTask(){
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    closeWait();
                    SystemContext.showAlertDialog(MainActivity.this, force ? getResources().getString(R.string.database_updated_error) :
                            getResources().getString(R.string.network_error));
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (waitDialog != null) {
                        waitDialog.show(MainActivity.this, null);
                    }

                    runTimer();
                }

                @Override
                protected void onError(String s) {
                    closeWait();
                    SystemContext.showAlertDialog(MainActivity.this, force ? getResources().getString(R.string.database_updated_error) :
                            getResources().getString(R.string.network_error));
                }

                @Override
                protected void onDone(String s) throws JSONException {
                    JSONObject jsonObject = new JSONObject(s);
                    final int version = jsonObject.getInt("version");

                    if (!force && version != 0 && ((version <= systemContext.getVersion(MainActivity.this)) &&
                            !systemContext.isNewAppVersion(MainActivity.this))) {
                        loadDataFromDB();
                        if (force) {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.database_updated_actual),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!force && dialog) {
                            boolean needShowDialog = false;
                            Date currentDate = new Date();
                                                        
                            if (systemContext.getUpdateDialogLastRun(MainActivity.this) <= 0 ||
                                    new Date(systemContext.getUpdateDialogLastRun(MainActivity.this)).compareTo(currentDate) < 1) {
                                needShowDialog = true;
                            }

                            if (!needShowDialog) {
                                loadDataFromDB();
                            } else {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);
                                calendar.add(Calendar.DATE, 1);
                                Date nextDate = calendar.getTime();
                                systemContext.setUpdateDialogLastRun(nextDate.getTime(), MainActivity.this);
                                
                                closeWait();
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(getResources().getString(R.string.database_update_text))
                                        .setPositiveButton(getResources().getString(R.string.database_update_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                waitDialog = new WaitDialog();

                                                if (waitDialog != null) {
                                                    waitDialog.show(MainActivity.this, null);
                                                }

                                                doDownload(version, force);
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.database_update_no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                waitDialog = new WaitDialog();

                                                if (waitDialog != null) {
                                                    waitDialog.show(MainActivity.this, null);
                                                }

                                                loadDataFromDB();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        } else {
                            doDownload(version, force);
                        }
                    }
                }
            }.execute("http://api.atmfinder.example:8080/bitmap/version");
        } else {
            loadDataFromDB();
        }
    }

    /**
     * Runs the base handling, logs the same analytics event as the language button, then forwards
     * to the active tab under the same map, list or info rule.
     */
    @Override
    public void showLanguage() {
        super.showLanguage();

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Language");
        params.putString("select_content", "Show Change Language Dialog");
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        if (activeFragment != null && !terminalFragmentActive &&
                (activeFragment == mapFragment || activeFragment == listFragment || activeFragment == infoFragment)) {
            activeFragment.showLanguage();
        }
    }

    private void doDownload(final int version, final boolean force) {
        currTask = new HttpTask(){
            @Override
            protected void onCancelled() {
                super.onCancelled();

                closeWait();
                SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
            }

            @Override
            protected void onError(String s) {
                closeWait();
                SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
            }

            @Override
            protected void onDone(final String s) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                        closeWait();
                        SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        updateMap(systemContext, false);
                        closeWait();

                        if (force) {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.database_updated),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Gson gson = new Gson();
                        try {
                            Type listType = new TypeToken<ArrayList<Terminal>>() { }.getType();
                            List<Terminal> terminals = gson.fromJson(s, listType);

                            systemContext.setTerminals(terminals);

                            dbHelper.addAllTerminals(terminals);

                            systemContext.saveVersion(MainActivity.this, version);

                            downloadUserData(false);

                            systemContext.saveAppVersion(MainActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }
        }.execute("http://api.atmfinder.example:8080/" + SystemContext.getCurrentLocale() + "/bitmap/atm/list");
    }

    /**
     * Fetches currencies and appends one unchecked FilterItem per currency to the shared filter
     * list, in the server's order. A non-successful reply adds nothing and shows no message; a
     * failed call shows a network error toast.
     */
    private void loadFilterCurrencies() {
        Call<List<Currency>> call = serverApi.getCurrencies();
        showWait(null);
        call.enqueue(new Callback<List<Currency>>() {
            @Override
            public void onResponse(Call<List<Currency>> call, Response<List<Currency>> response) {
                closeWait();
                if (response.isSuccessful()) {
                    List<FilterItem> list = systemContext.getCurrFilterList();
                    for (Currency currency : response.body()) {
                        list.add(new FilterItem(currency.name, false, currency));
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Currency>> call, Throwable t) {
                closeWait();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadFilterCurrenciesWithHttpTask() {
        currTask = new HttpTask(){
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onError(String s) {
            }

            @Override
            protected void onDone(final String json) {
                        Gson gson = new Gson();
                        try {
                            Type listType = new TypeToken<ArrayList<Currency>>() { }.getType();
                            List<Currency> currencies = gson.fromJson(json, listType);

                            List<FilterItem> list = systemContext.getCurrFilterList();
                            for (Currency currency : currencies) {
                                list.add(new FilterItem(currency.name, false, currency));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
            }
        }.execute("http://api.atmfinder.example:8080/" + SystemContext.getCurrentLocale() + "/bitmap/atm/currencies");
    }

    /**
     * Fills SystemContext from the local DB when its list is null or empty, on a worker thread
     * with its own DBHelper. Then, on the UI thread, it fetches user data, refreshes the visible
     * tab and closes the wait dialog it opened. A non-empty list already in memory is not read
     * again.
     */
    private void loadDataFromDB() {
        showWait(getResources().getString(R.string.loading_data));
        final SystemContext context = SystemContext.getInstance();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Terminal> list = context.getTerminals();
                if (list == null || list.size() == 0) {
                    DBHelper dbHelper = new DBHelper(MainActivity.this);
                    list = dbHelper.getAllTerminal();
                    context.setTerminals(list);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadUserData(false);
                        updateMap(context, false);
                        closeWait();
                    }
                });
            }
        });

        thread.start();
    }

    private void loadDataFromDBWithAsyncTask() {
        final SystemContext context = SystemContext.getInstance();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onCancelled() {
                super.onCancelled();
                closeWait();
                SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
            }

            @Override
            protected void onPreExecute() {
                if (waitDialog != null) {
                    waitDialog.show(MainActivity.this, getString(R.string.loading_data));
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateMap(context, false);
                closeWait();
                if (systemContext.getVersion(MainActivity.this) == 0) {
                    return;
                }

                if (context.getTerminals() == null || (context.getTerminals() != null &&
                        context.getTerminals().size() == 0)) {
                    SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<Terminal> list = context.getTerminals();
                if (list == null || list.size() == 0) {
                    DBHelper dbHelper = new DBHelper(MainActivity.this);

                    list = dbHelper.getAllTerminal();

                    context.setTerminals(list);
                }

                downloadUserData(false);

                return null;
            }
        }.execute();
    }

    /**
     * Refreshes whichever tab is active: the map markers, with reload passed through, or the list;
     * the info tab and the detail view are left alone. Each call also starts a GetVersionCode
     * check, so every finished data load can end in an update prompt.
     */
    private void updateMap(SystemContext context, boolean reload) {
        GetVersionCode getVersionCode = new GetVersionCode();
        getVersionCode.execute();

        if (mapFragment == activeFragment) {
            mapFragment.reloadMarkers(reload);
        }

        if (listFragment == activeFragment) {
            listFragment.updateList();
        }
    }

    /**
     * Compares the installed versionName with the version text taken from the first matching
     * element on the app's store page. doInBackground returns null on any failure, including a
     * page without that element, and onPostExecute then shows nothing.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;

            try {
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
            } catch (Exception e) {
                newVersion = null;
            }

            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);

            String installVersion = null;
            try {
                installVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(installVersion) && !TextUtils.isEmpty(onlineVersion)) {

                // Plain String.compareTo orders the two versions character by character; a smaller
                // installed string leads to the update prompt.
                if (installVersion.compareTo(onlineVersion) < 0) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getResources().getString(R.string.update_app_title))
                            .setMessage(getResources().getString(R.string.want_to_update))
                            .setPositiveButton(getResources().getString(R.string.update_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    // The store app is tried first; if no activity handles the
                                    // market URI, the same details page is opened over the web
                                    // instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.later_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    }

    /**
     * Latest HttpTask started into this field; NetworkTimerTask cancels it when the timer fires.
     */
    AsyncTask currTask;

    private Timer mTimer;
    private NetworkTimerTask mTimerTask;

    /**
     * One-shot timeout. It cancels its own timer so nothing else runs on it, then cancels currTask
     * with cancel(false), which does not interrupt a running worker.
     */
    class NetworkTimerTask extends TimerTask {

        @Override
        public void run() {
            mTimer.cancel();
            // запускаем в UI потоке
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currTask != null) {
                        currTask.cancel(false);
                    }
                }
            });
        }
    }

    /**
     * A WaitDialog that is still referenced but not on screen is shown again through showContinue.
     * closeWait keeps the reference until close returns 0, so such a dialog can outlive a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (waitDialog != null && !waitDialog.isShowed()) {
            waitDialog.showContinue(this);
        }
    }

    /**
     * Back steps out one level: from a terminal detail to the tab beneath it, from the list or
     * info tab to the map, and from the map, or with no tab set, to the default behaviour, which
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (terminalFragmentActive) {
            showActiveFragment();
        } else {
            if (activeFragment != mapFragment && activeFragment != null) {
                showMapFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Loads like and dislike counts through the second API and writes them onto the matching
     * Terminal objects held by SystemContext; ids with no loaded terminal are skipped. The loop
     * runs on a worker thread because this callback arrives on the main thread.
     */
    private void downloadLikes() {
        final SystemContext context = SystemContext.getInstance();

        Call<List<Likes>> call = serverApiNotLoc.getLikes();
        showWait(null);
        call.enqueue(new Callback<List<Likes>>() {
            @Override
            public void onResponse(Call<List<Likes>> call, Response<List<Likes>> response) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            for (Likes likes : response.body())
                            {
                                Terminal terminal = context.getTerminalById(likes.id);
                                if (terminal != null) {
                                    terminal.likes = likes.likes;
                                    terminal.dislikes = likes.dislikes;
                                }
                            }
                        }
                    }
                });

                thread.start();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeWait();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Likes>> call, Throwable t) {
                closeWait();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void downloadLikesWithHttpTask() {
        try {
            final SystemContext context = SystemContext.getInstance();
            waitDialog = new WaitDialog();

            new HttpTask(){
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    closeWait();
                    SystemContext.showAlertDialog(MainActivity.this, getResources().getString(R.string.network_error));
                }

                @Override
                protected void onPreExecute() {
                    if (waitDialog != null) {
                        waitDialog.show(MainActivity.this, null);
                    }
                }


                @Override
                protected void onError(String s) {
                    closeWait();
                }

                @Override
                protected void onDone(String json) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<Likes>>() { }.getType();
                    List<Likes> likes = gson.fromJson(json, listType);

                    for (Likes like : likes) {
                        Terminal terminal = context.getTerminalById(like.id);
                        if (terminal != null) {
                            terminal.likes = like.likes;
                            terminal.dislikes = like.dislikes;
                        }
                    }

                    closeWait();
                }
            }.execute("http://api.atmfinder.example:8080/bitmap/atm/dlist").get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the terminal detail fragment, which onCreate creates, so the null check passes
     * once creation has run.
     */
    public void scrollToBottom() {
        if (terminalFragment != null) {
            terminalFragment.scrollToBottom();
        }
    }

    /**
     * Makes the list the active tab and puts it into the container under TAG_LIST. The list button
     * handler sets the button alphas and clears the detail flag before calling this.
     */
    private void showList() {
        iSelectedIndex = 1;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (activeFragment != null) {
            transaction.remove(activeFragment);
        }
        activeFragment = listFragment;

        transaction.replace(R.id.container, listFragment, TAG_LIST);
        transaction.commitAllowingStateLoss();

    }

    private void setAlphaToButton(ImageButton imageButton, boolean hide) {
        Animation anim = new AlphaAnimation(hide ? 1.0f : imageButton.getAlpha(), hide ? imageButton.getAlpha() : 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        imageButton.startAnimation(anim);
    }

    /**
     * After the base login handling, pulls the user's like history with the flag set, so an open
     * terminal detail is told about the login once the history is merged.
     */
    @Override
    public void onLogin() {
        super.onLogin();
        downloadUserData(true);
    }

    /**
     * With a Facebook login, merges the user's like history from the server into the local DB and
     * then downloads counts; without one it goes straight to downloadLikes. If the online check
     * fails or there is no current Profile, the call ends without downloading counts.
     */
    public void downloadUserData(final boolean bNeedRecreateTerminalFragment) {
        if (SystemContext.isFacebookLogin()) {

            if (SystemContext.isOnline(this, true)) {
                Profile profile = Profile.getCurrentProfile();
                // Without a current Profile there is no author id for the request, so this returns
                // before showWait.
                if (profile == null) {
                    return;
                }

                Call<List<UserHistory>> call = serverApiNotLoc.getUserhistory("facebook", profile.getId());
                showWait(null);
                call.enqueue(new Callback<List<UserHistory>>() {
                    @Override
                    public void onResponse(Call<List<UserHistory>> call, Response<List<UserHistory>> response) {
                        if (response.isSuccessful()) {
                            DBHelper dbHelper = new DBHelper(MainActivity.this);
                            for (UserHistory userHistory : response.body()) {
                                // Any action other than "like", compared ignoring case, counts as
                                // a dislike. Entries with a non-empty atm_id go to the terminal
                                // like table; the others parse comment_id and go to the comment
                                // like table.
                                boolean bLike = userHistory.getAction().compareToIgnoreCase("like") == 0;
                                if (userHistory.getAtm_id() != null && userHistory.getAtm_id().length() > 0) {
                                    int terminalId = Integer.parseInt(userHistory.getAtm_id());
                                    // Local status codes are 1 for like and 2 for dislike. No
                                    // record, or a record with status 0, gets a new record from
                                    // the server action. Status 1 or 2 flips only when the server
                                    // says the opposite, and an equal status is left alone.
                                    // Example: local 1 with server action "Dislike" becomes 2
                                    // through updateTerminalLike.
                                    LikeStatus ls = dbHelper.getTerminalLikeByTerminalId(terminalId);
                                    if (ls == null) {
                                        dbHelper.addTerminalLike(new LikeStatus(terminalId, bLike ? 1 : 2));
                                    } else {
                                        if (ls.status == 0) {
                                            dbHelper.addTerminalLike(new LikeStatus(terminalId, bLike ? 1 : 2));
                                        } else if (ls.status == 1 && !bLike) {
                                            ls.status = 2;
                                            dbHelper.updateTerminalLike(ls);
                                        } else if (ls.status == 2 && bLike) {
                                            ls.status = 1;
                                            dbHelper.updateTerminalLike(ls);
                                        }
                                    }
                                } else {
                                    int commentId = Integer.parseInt(userHistory.getComment_id());
                                    LikeStatus ls = dbHelper.getCommentLikeByCommentId(commentId);
                                    if (ls == null) {
                                        dbHelper.addCommentLike(new LikeStatus(commentId, userHistory.getAction().compareToIgnoreCase("like") == 0 ? 1 : 2));
                                    } else {
                                        if (ls.status == 0) {
                                            dbHelper.addCommentLike(new LikeStatus(commentId, bLike ? 1 : 2));
                                        } else if (ls.status == 1 && !bLike) {
                                            ls.status = 2;
                                            dbHelper.updateCommentLike(ls);
                                        } else if (ls.status == 2 && bLike) {
                                            ls.status = 1;
                                            dbHelper.updateCommentLike(ls);
                                        }
                                    }
                                }
                            }
                            // Counts are fetched after the history merge. This callback already
                            // runs on the main thread, so these runOnUiThread calls run at once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadLikes();
                                }
                            });

                            // The detail fragment is refreshed only for a login-triggered call,
                            // and only while it is shown.
                            if (bNeedRecreateTerminalFragment && terminalFragmentActive && terminalFragment != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        terminalFragment.onLogin();
                                    }
                                });
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWait();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<List<UserHistory>> call, Throwable t) {
                        closeWait();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            downloadLikes();
        }
    }

    /**
     * Same history merge as downloadUserData, but it parses the reply with Gson through HttpTask
     * and shows no wait dialog. Errors are only logged, and nothing is downloaded at all when
     * there is no Facebook login.
     */
    public void downloadUserDataWithHttpTask(final boolean bNeedRecreateTerminalFragment) {
        if (SystemContext.isFacebookLogin()) {

            if (SystemContext.isOnline(this, true)) {
                Profile profile = Profile.getCurrentProfile();
                if (profile == null) {
                    return;
                }

                new HttpTask(){
                    @Override
                    protected void onDone(String json) throws JSONException {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<UserHistory>>() { }.getType();
                        List<UserHistory> userHistories = gson.fromJson(json, listType);

                        DBHelper dbHelper = new DBHelper(MainActivity.this);

                        for (UserHistory userHistory : userHistories) {
                            boolean bLike = userHistory.getAction().compareToIgnoreCase("like") == 0;
                            if (userHistory.getAtm_id() != null && userHistory.getAtm_id().length() > 0) {
                                int terminalId = Integer.parseInt(userHistory.getAtm_id());
                                LikeStatus ls = dbHelper.getTerminalLikeByTerminalId(terminalId);
                                if (ls == null) {
                                    dbHelper.addTerminalLike(new LikeStatus(terminalId, bLike ? 1 : 2));
                                } else {
                                    if (ls.status == 0) {
                                        dbHelper.addTerminalLike(new LikeStatus(terminalId, bLike ? 1 : 2));
                                    } else if (ls.status == 1 && !bLike) {
                                        ls.status = 2;
                                        dbHelper.updateTerminalLike(ls);
                                    } else if (ls.status == 2 && bLike) {
                                        ls.status = 1;
                                        dbHelper.updateTerminalLike(ls);
                                    }
                                }
                            } else {
                                int commentId = Integer.parseInt(userHistory.getComment_id());
                                LikeStatus ls = dbHelper.getCommentLikeByCommentId(commentId);
                                if (ls == null) {
                                    dbHelper.addCommentLike(new LikeStatus(commentId, userHistory.getAction().compareToIgnoreCase("like") == 0 ? 1 : 2));
                                } else {
                                    if (ls.status == 0) {
                                        dbHelper.addCommentLike(new LikeStatus(commentId, bLike ? 1 : 2));
                                    } else if (ls.status == 1 && !bLike) {
                                        ls.status = 2;
                                        dbHelper.updateCommentLike(ls);
                                    } else if (ls.status == 2 && bLike) {
                                        ls.status = 1;
                                        dbHelper.updateCommentLike(ls);
                                    }
                                }
                            }
                        }

                        downloadLikes();

                        if (bNeedRecreateTerminalFragment && terminalFragmentActive && terminalFragment != null) {
                            terminalFragment.onLogin();
                        }
                    }

                    @Override
                    protected void onError(String s) {
                        Log.d("userhistory", s);
                    }
                }.execute("http://api.atmfinder.example:8080/bitmap/userhistory?authprovider=facebook&authorid=" + profile.getId());
            }
        }
    }

    /**
     * Replaces any running timer with a new one that fires NetworkTimerTask once after 25 seconds.
     * A cancelled Timer cannot schedule again, hence the new instance each time.
     */
    private void runTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mTimerTask = new MainActivity.NetworkTimerTask();
        mTimer.schedule(mTimerTask, 25000);
    }

    /**
     * Asks the map to open a terminal only when the map is the active tab; otherwise the call is
     * ignored.
     */
    public void showMapItem(Terminal terminal) {
        if (mapFragment != null && mapFragment == activeFragment) {
            mapFragment.openTerminal(terminal);
        }
    }
}
