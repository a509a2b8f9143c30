/*
 * Holds app-wide state in one lazily created shared instance: the loaded terminals, currency
 * filter items, last location, map camera and zoom, and the terminal being edited. Screens read
 * and write this state through plain getters and setters. Settings that must outlive the process
 * (an integer version, the app version name, language, update-dialog time and the Facebook post
 * flag) go to one private SharedPreferences file and are written synchronously with commit. Static
 * helpers cover dialogs, network checks, distance, marker bitmaps and Facebook link sharing.
 * isFiltering joins the two halves by reading the active currency filters from the shared instance
 * when it decides whether a terminal passes.
 */
package Classes;

import Model.Currency;
import Model.FilterItem;
import Model.Terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.garranor.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SystemContext {

    /**
     * Read once per instance from the bitmap.base.url system property, with the built-in host as
     * fallback; the value must end with a slash, because getBaseUrl and getBaseUrlNotLoc append
     * path segments to it directly.
     */
    public final String BITMAP_BASE_URL = System.getProperty("bitmap.base.url", "http://203.0.113.10/");

    /**
     * Name of the single private SharedPreferences file; every persisted setting in this class is
     * stored as a key inside it.
     */
    public final String PARKMAPS_INFO = "ParkmapsInfo";
    public final String VERSION = "VERSION";
    public final String APPVERSION = "APPVERSION";
    public final String FacebookLoginPostCreated = "FacebookLoginPostCreated";
    public final String UpdateDialogLastRunStr = "updateDialogLastRun";
    public final String SAVE_LANGUAGE = "SAVE_LANGUAGE";
    public static final int LOGIN_RESULT = 222;

    public boolean bOpenMap = false;
    public boolean bBuyMap = false;
    public boolean bSellMap = false;

    public boolean bOpenList = false;
    public boolean bBuyList = false;
    public boolean bSellList = false;

    /**
     * Public and assignable, so any code that writes it replaces the shared state seen by every
     * later getInstance caller.
     */
    public static SystemContext instance;

    /**
     * Only stored and returned here; this class never sorts terminals and does not reset the flag
     * when setTerminals swaps the list.
     */
    private boolean bTerminalListSorted;
    private List<Terminal> terminals;

    private Location location;
    private List<FilterItem> filterList;
    private List<FilterItem> currfilterList;
    private List<Terminal> mViewedTerminals;

    private int itemImageWidth;
    private int itemImageHeight;

    private int activeFragment = 0;

    private float fZoom;
    public boolean locationZoomed; //needed after evaluating terminal list move map on
    private CameraPosition cameraPosition;

    private Terminal editedTerminal;
    /**
     * In-memory copy written out by saveUpdateDialogLastRun; getUpdateDialogLastRun reads the
     * preference instead, so the two can differ until the setter runs.
     */
    private long UpdateDialogLastRun;
    private List<Locale> languageList;

    private String workingHoursUnknown;

    //languages need to save
    private String saveLanguage;

    // ---------------------------------------------
    // MEMBER FUNCTIONS
    // ---------------------------------------------
    public String getBaseUrl() {
        // Example: with the device language German this gives the base URL followed by
        // "de/bitmap/"; any language other than de or es gives "en/bitmap/".
        return BITMAP_BASE_URL + getCurrentLocale() + "/bitmap/";
    }

    public String getBaseUrlNotLoc() {
        return BITMAP_BASE_URL + "bitmap/";
    }

    public boolean isLocationZoomed() {
        return locationZoomed;
    }

    public void setLocationZoomed(boolean locationZoomed) {
        this.locationZoomed = locationZoomed;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor is public, so objects built with new do not share this state.
     */
    public static SystemContext getInstance() {
        if (null == instance) {
            instance = new SystemContext();
        }

        return instance;
    }

    public SystemContext() {

    }

    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Linear scan that returns the first terminal whose id matches, or null when none does;
     * setTerminals must have supplied a list first, since terminals starts out null.
     */
    public Terminal getTerminalById(int id) {
        Terminal terminal = null;
        for(int i = 0; i < terminals.size(); i++) {
            terminal = terminals.get(i);
            if(terminal.id == id) {
                return terminal;
            }
        }
        return null;
    }

    public List<FilterItem> getFilterList() {
        // An empty list is swapped for a fresh one on every call, so a reference taken while the
        // list was empty stops being the stored list if this getter runs again before anything is
        // added to it.
        if ((filterList == null) || (filterList.size() == 0)) {
            filterList = new ArrayList<>();
        }
        return filterList;
    }

    public List<FilterItem> getCurrFilterList() {
        // The same empty-list replacement rule as getFilterList applies to the current filter
        // list.
        if ((currfilterList == null) || (currfilterList.size() == 0)) {
            currfilterList = new ArrayList<>();
        }
        return currfilterList;
    }

    /**
     * Builds a new list on each call that holds only the items whose filterState is true, in their
     * original order; isFiltering treats it as the set of ticked currencies.
     */
    public List<FilterItem> getCurrFilterActiveList() {
        List<FilterItem> ret = new ArrayList<>();
        List<FilterItem> currfilterList = getCurrFilterList();
        for(FilterItem item : currfilterList) {
            if(item.filterState) {
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * True only when the SDK holds a current access token and that token's string is non-empty.
     */
    public static boolean isFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null) {
            return false;
        }
        else {
            String token = accessToken.getToken();
            if (TextUtils.isEmpty(token)) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Null when no token is held, otherwise the user id carried by the current token.
     */
    public static String getFacebookUserId() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null) {
            return null;
        }
        else {
            return accessToken.getUserId();
        }
    }

    public List<Terminal> getViewedTerminals() {
        return mViewedTerminals;
    }

    public void setViewedTerminals(List<Terminal> viewedTerminals) {
        this.mViewedTerminals = viewedTerminals;
    }

    public int getItemImageWidth() {
        return itemImageWidth;
    }

    public int getItemImageHeight() {
        return itemImageHeight;
    }

    public int getActiveFragment() {
        return activeFragment;
    }

    public void setActiveFragment(int activeFragment) {
        this.activeFragment = activeFragment;
    }

    public float getZoom() {
        return fZoom;
    }

    public void setZoom(float fZoom) {
        this.fZoom = fZoom;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    public Terminal getEditedTerminal() {
        return editedTerminal;
    }

    public void setEditedTerminal(Terminal editedTerminal) {
        this.editedTerminal = editedTerminal;
    }

    public boolean getTerminalListSorted() {
        return bTerminalListSorted;
    }

    public void setTerminalListSorted(boolean bSorted) {
        this.bTerminalListSorted = bSorted;
    }

    /**
     * commit writes synchronously on the calling thread; getVersion reads the value back and
     * yields 0 when nothing has been saved.
     */
    public void saveVersion(Context context, int curVersion){
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VERSION, curVersion);
        editor.commit(); // apply changes
    }

    public int getVersion(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        return preferences.getInt(VERSION, 0);
    }

    /**
     * Stores the installed versionName under APPVERSION, which is the value isNewAppVersion
     * compares against. Once this has run with the current build, that check returns false, so it
     * must be called after the check. If the package lookup fails, nothing is stored.
     */
    public void saveAppVersion(Context context){
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(APPVERSION, versionName);
            editor.commit(); // apply changes
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * An app counts as installed only if it has a launch intent and at least one activity resolves
     * that intent under MATCH_DEFAULT_ONLY.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        if (null != appStartIntent){
            List<ResolveInfo> resInfo = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (resInfo.size() > 0);
        }
        else{
            return false;
        }
    }

    public String getWorkingHoursUnknown() {
        return workingHoursUnknown;
    }

    public void setWorkingHoursUnknown(String workingHoursUnknown) {
        this.workingHoursUnknown = workingHoursUnknown;
    }

    /**
     * True only when an earlier name was stored and it differs from the installed versionName. A
     * missing key yields the "empty" default and so false, a stored empty string gives false, and
     * a failed package lookup leaves false. Example: stored "1.2" with "1.3" installed gives true.
     * Nothing is written here.
     */
    public boolean isNewAppVersion(Context context){
        boolean retVal = false;
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
            String oldVersion = preferences.getString(APPVERSION, "empty");
            if(!TextUtils.isEmpty(oldVersion)) {
                if (oldVersion.compareTo("empty") != 0) { // pruefung nach neuinstallation
                    if (oldVersion.compareTo(versionName) != 0) {
                        retVal = true;
                    }
                }
            }
            else
            {
                retVal = false;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Shows an error-titled alert with one OK button, but only when the activity is non-null, not
     * finishing and, on API 17 and later where isDestroyed exists, not destroyed. Showing a dialog
     * on a window that is gone would throw.
     */
    public static void showAlertDialog (Activity activity, String alert) {
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            // If the Activity is finishing, do nothing.  Also need to check if API >= 17 if you target v17 or higher.
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return;
            }
        }
        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21, so older devices fall back to the
        // default builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        // Any exception while building or showing the dialog is swallowed, so the caller gets no
        // signal when nothing appears.
        try {
            builder.setTitle(activity.getResources().getString(R.string.alert_dialog_error))
                    .setMessage(alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {

        }
    }

    /**
     * Untitled OK dialog with an optional warning icon. Unlike showAlertDialog, it does not check
     * the lifecycle of the context, and any failure while showing is swallowed.
     */
    public static void showDialog (Context context, String message, boolean icon) {
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        try {
            builder.setTitle(null)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            if (icon) {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
            }
            builder.show();
        } catch (Exception e) {

        }
    }

    /**
     * Sets the persisted flag to true; nothing in this class clears it, and
     * isFacebookLoginPostCreated reports false until it has been set.
     */
    public void saveFacebookLoginPostCreated(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FacebookLoginPostCreated, true);
        editor.commit(); // apply changes
    }

    public boolean isFacebookLoginPostCreated(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        return preferences.getBoolean(FacebookLoginPostCreated, false);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; the recipient goes in
     * as a one-element EXTRA_EMAIL array, as that extra expects.
     */
    public void sendEmail(Activity activity, String emailTo, String subject, String text){
        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(Uri.parse("mailto:"));
        send.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.send_email)));
    }

    public static String kmDistanceBetweenPointsString(double lat_a, double lng_a, double lat_b, double lng_b)
    {
        // The int cast truncates toward zero, so 12.9 km becomes "12 km" and any distance under 1
        // km reads "0 km".
        String distance = Integer.toString((int) kmDistanceBetweenPoints(lat_a, lng_a, lat_b, lng_b));
        distance = distance + " km";
        return distance;
    }

    // great-circle distance in kilometres
    public static double kmDistanceBetweenPoints(double lat_a, double lng_a, double lat_b, double lng_b)
    {
        // Dividing by 180/π converts degrees to radians for the trigonometric calls below.
        double pk = 180 / Math.PI;

        double a1 = lat_a / pk;
        double a2 = lng_a / pk;
        double b1 = lat_b / pk;
        double b2 = lng_b / pk;

        // The three terms sum to cos(lat_a)cos(lat_b)cos(lng_a−lng_b)+sin(lat_a)sin(lat_b), the
        // spherical law of cosines; acos of that sum is the central angle in radians.
        double t1 = Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2);
        double t2 = Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2);
        double t3 = Math.sin(a1)*Math.sin(b1);
        double tt = Math.acos(t1 + t2 + t3);

        // The central angle is scaled by a 6366 km radius. Example: two identical points give a
        // sum of 1, acos returns 0, and the distance is 0.
        return 6366.0*tt;
    }

    /**
     * Reports online when an active network exists and is connected or connecting. With showToast
     * set, an offline result also shows a long toast that asks the user to connect. A null
     * activity returns false without a toast.
     */
    public static boolean isOnline(Activity context, boolean showToast) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean bResult = false;
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            bResult = true;
        }

        if (showToast && !bResult) {
            String msg = context.getResources().getString(R.string.please_connect_withInternet);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        return bResult;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * When workingHourNow is set, terminals not open now are rejected first, then those that take
     * none of the ticked currencies (when some are ticked). When is2Way is set, only is_twoway
     * equal to "1" (ignoring case) passes, so is_twoway must be non-null then.
     */
    public static boolean isFiltering(Terminal terminal, boolean workingHourNow, boolean isCashback, boolean is2Way) {

        if (workingHourNow) {
            if (!terminal.isWorkNow()) {
                return false;
            }
        }

        // The data of each active filter item must be a Currency, or the cast fails. takesOne
        // starts true when no currency is ticked, so that case passes; otherwise any id match
        // between a ticked currency and one of the terminal's currencies sets it. Example: ticked
        // {3} with a terminal taking {1, 3} passes, while ticked {5} rejects it.
        List<FilterItem> currencies = getInstance().getCurrFilterActiveList();
        boolean takesOne = currencies.isEmpty();
        for (FilterItem item : currencies) {
            for (Currency currency : terminal.getCurrencies()) {
                takesOne |= currency.id == ((Currency) item.data).id;
            }
        }
        if (!takesOne) {
            return false;
        }

        if(is2Way){
            if(terminal.is_twoway.compareToIgnoreCase("1") == 0){
                return true;
            }else{
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Draws a filled circle, in the given color or a random opaque one, on a blank bitmap sized
     * like the resource. Only the resource's width, height and config are used, not its pixels.
     * The circle's diameter equals the bitmap width and its center sits at half the width on both
     * axes, so the lower part of a taller-than-wide image stays empty.
     */
    public static void LoadBitmapToImageView(ImageView imageView, Context context, int id, int color, boolean random) {
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inDither = true;
        myOptions.inScaled = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        myOptions.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
        Paint mPaint = new Paint();
        if(random) {
            Random mRandom = new Random();
            // Each RGB channel is drawn from 0 to 255, with alpha fixed at 255.
            mPaint.setColor(Color.argb(255, mRandom.nextInt(256), mRandom.nextInt(256), mRandom.nextInt(256)));
        } else {
            mPaint.setColor(color);
        }
        Bitmap  mutableBitmap = Bitmap.createBitmap(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig()));
        // copy with isMutable set to true gives an ARGB_8888 bitmap that the Canvas below can draw
        // into.
        mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawCircle(mutableBitmap.getWidth() / 2, mutableBitmap.getWidth() / 2, mutableBitmap.getWidth() / 2, mPaint);
        imageView.setImageBitmap(mutableBitmap);
    }

    /**
     * Decodes the atm_show mipmap to record its pixel size; getItemImageWidth and
     * getItemImageHeight return 0 until this has run.
     */
    public void loadItemImageSize(Context context) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show);
        itemImageWidth = bm.getWidth();
        itemImageHeight = bm.getHeight();
    }

    public void createFacebookPost(Activity activity) {
        postToFacebook(activity);
    }

    /**
     * Shares only when an access token is present and otherwise shows a short not-logged-in toast.
     * Exceptions from sharing are printed, not rethrown.
     */
    public void postToFacebook(Activity activity){
        if (AccessToken.getCurrentAccessToken() != null) {
            try {
                shareOpenGraphContent(activity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            Toast.makeText(activity, R.string.not_login_via_facebook, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same token check and error handling as postToFacebook, but the caller supplies the
     * CallbackManager and the callback, so the caller decides what happens on success, cancel or
     * error.
     */
    public void postToFacebookEx(Activity activity, CallbackManager callbackManager, FacebookCallback<Sharer.Result> facebookCallBack){
        if (AccessToken.getCurrentAccessToken() != null) {
            try {
                shareOpenGraphContentEx(activity, callbackManager, facebookCallBack);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            Toast.makeText(activity, R.string.not_login_via_facebook, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns silently when the share dialog cannot present link content. The callback is
     * registered on callbackManager before show, so that manager must receive the activity's
     * results for the callback to fire.
     */
    public void shareOpenGraphContentEx(Activity activity, CallbackManager callbackManager, FacebookCallback<Sharer.Result> oFacebookCallback) throws Exception {
        if(!ShareDialog.canShow(ShareLinkContent.class)){
            return;
        }
        ShareLinkContent shareContent  = new ShareLinkContent.Builder().setContentTitle("Bitmap").setContentDescription(activity.getResources().getString(R.string.facebook_share)).setContentUrl(Uri.parse("http://share-site.example/")).setImageUrl(Uri.parse("http://share-site.example/wp-content/uploads/2017/05/1.jpg")).build();
        ShareDialog fbShareDlg = new ShareDialog(activity);
        fbShareDlg.registerCallback(callbackManager, oFacebookCallback);
        fbShareDlg.show(shareContent);
    }

    /**
     * Reads the persisted time, which is 0 if it was never saved; the in-memory field is not
     * consulted.
     */
    public long getUpdateDialogLastRun(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(UpdateDialogLastRunStr,0);
    }

    /**
     * Updates the field and persists it in one step. Calling saveUpdateDialogLastRun alone writes
     * whatever the field holds, which is 0 on a fresh instance.
     */
    public void setUpdateDialogLastRun(long updateDlgLastRun, Context context) {
        this.UpdateDialogLastRun = updateDlgLastRun;
        saveUpdateDialogLastRun(context);
    }

    public void saveUpdateDialogLastRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(UpdateDialogLastRunStr, UpdateDialogLastRun);
        editor.commit(); // apply changes
    }

    /**
     * Wraps shareOpenGraphContentEx with a new CallbackManager whose success handler persists the
     * post-created flag; cancel and error leave that flag untouched.
     */
    public void shareOpenGraphContent(final Activity activity) throws Exception {

        CallbackManager callbackManager = CallbackManager.Factory.create();

        FacebookCallback<Sharer.Result> oFacebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                saveFacebookLoginPostCreated(activity);
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException error) {
            }
        };
        shareOpenGraphContentEx(activity, callbackManager, oFacebookCallback);
    }

    /**
     * Only de and es map to themselves. Every other device language, including ru and cs offered
     * by getLanguageList, falls back to en for URL building.
     */
    public static String getCurrentLocale(){
        String lang = Locale.getDefault().getLanguage();
        if (lang.compareTo("de") == 0 || lang.compareTo("es") == 0){
            return lang;
        }
        return "en";
    }

    /**
     * Built on the first call in the fixed order en, de, es, ru, cs; the same list object is
     * returned afterwards, so any change a caller makes to it persists.
     */
    public List<Locale> getLanguageList(){
        if (languageList == null) {
            languageList = new ArrayList<>();
            languageList.add(new Locale("en"));
            languageList.add(new Locale("de"));
            languageList.add(new Locale("es"));
            languageList.add(new Locale("ru"));
            languageList.add(new Locale("cs"));
        }
        return  languageList;
    }

    /**
     * Defaults to "en" when no language has been saved.
     */
    public String getSaveLanguage(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        return preferences.getString(SAVE_LANGUAGE,"en");
    }

    /**
     * Field and preference are updated together. saveSaveLanguage on its own writes the field,
     * which is null until this setter has run.
     */
    public void setSaveLanguage(String saveLanguage, Context context) {
        this.saveLanguage = saveLanguage;
        saveSaveLanguage(context);
    }

    public void saveSaveLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PARKMAPS_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SAVE_LANGUAGE, saveLanguage);
        editor.commit();
    }

    /**
     * The context must be an Activity, because it is cast to one to read display metrics. The
     * result is a square bitmap with a white-ringed colored disc and white text centered on it.
     */
    public static Bitmap createImageRounded(Context context, int width, int size, String text, int nColor){
        Paint mPaintText = new Paint();
        Rect bounds = new Rect();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Paint mPaint = new Paint();
        mPaint.setColor(nColor);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Paint mPaintBorder = new Paint();
        mPaintBorder.setColor(Color.WHITE);
        mPaintBorder.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(18 * metrics.scaledDensity);

        double padding = metrics.scaledDensity * 10.0;
        // The side grows to fit the text. Example: with scaledDensity 2 and text measuring 60 px,
        // padding is 20, so nTextSize is 80; a requested size of 50 becomes 80, and the radius is
        // 40.
        int nTextSize = (int) ((TextUtils.isEmpty(text) ? 0 : (int) mPaintText.measureText(text)) + padding);
        if (size <= nTextSize){
            size = nTextSize;
        }
        int radius = size / 2;
        Bitmap output = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // text must be non-null here, because TextUtils.isEmpty above accepts null but this
        // call reads its length.
        mPaintText.getTextBounds(text, 0, text.length(), bounds);
        // Text is centered horizontally by its measured bounds. The extra 12.5 × scaledDensity on
        // y moves the baseline down, because drawText places text by its baseline rather than its
        // top.
        float textX = (size - bounds.width())/2;
        float textY = (float) (metrics.scaledDensity * 12.5 + (size - bounds.height())/2);
        // The white circle is drawn first at full radius, then the colored one 3 × scaledDensity
        // smaller on top of it, which leaves a white ring; with density 2 the ring is 6 px wide.
        canvas.drawCircle(radius, radius, radius, mPaintBorder);
        canvas.drawCircle(radius, radius, radius - 3 * metrics.scaledDensity, mPaint);
        canvas.drawText(text, textX, textY, mPaintText);
        return output;
    }
}
