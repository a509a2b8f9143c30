/*
 * Lists terminals ordered by straight-line distance from the device and lets the user filter them
 * with three toggle buttons. onCreateView sets the buttons from flags kept in the shared
 * SystemContext, takes a cached network or GPS fix, and calls buildList. buildList computes each
 * terminal's distance, sorts the list, writes it back to SystemContext and binds a
 * ParkpamsListViewAdapter whose filter follows the toggles. Tapping a row opens the item screen
 * through showInfo, either with info restored from DBHelper or after fetching it over Retrofit. A
 * later location fix only updates a field; the list is sorted again only when updateList runs.
 */
package Fragments;

import Classes.DBHelper;
import Classes.ParkpamsListViewAdapter;
import Classes.SystemContext;
import Classes.WaitDialog;

import Model.ImageBitmaps;
import Model.Info;
import Model.Terminal;

import Network.HttpImageTask;
import Network.HttpTask;
import Network.ServerApi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garranor.BaseFragment;
import com.garranor.MainActivity;
import com.garranor.R;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LocationListener so that onRequestPermissionsResult can register it for updates;
 * fixes arrive in the location field.
 */
public class ListFragment extends BaseFragment implements LocationListener {
    View mRoot;
    RelativeLayout main;
    SystemContext sysContext;
    List<Terminal> terminals;
    Location loc;
    ParkpamsListViewAdapter adapter;
    DBHelper db;
    TextView tvCount;
    MainActivity activity;
    LocationManager lm;
    Button openBtn;
    Button type1Btn;
    Button type2Btn;
    /**
     * Stays null when permission is missing or no provider has a cached fix; buildList then
     * measures every distance from latitude 0, longitude 0.
     */
    Location location = null;
    ListView lView;
    LayoutAnimationController controller;


    public ListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_list, container, false);
        sysContext = SystemContext.getInstance();
        // initButton reads the toggle flags from sysContext, so it must run after getInstance
        // above.
        initButton(mRoot);

        ActionBar bar = ((MainActivity)getActivity()).getSupportActionBar();
        if (bar!=null)
            bar.show();

        main = (RelativeLayout) mRoot.findViewById(R.id.list_parent);

        sysContext.setActiveFragment(1);

        loc = null;

        activity = ((MainActivity)getActivity());
        // The click handler and both download paths use this helper to read and store terminal
        // info.
        db = new DBHelper(this.getActivity());

        controller = AnimationUtils.loadLayoutAnimation(this.getActivity(), R.anim.list_layout_controller);

        lView = (ListView) mRoot.findViewById(R.id.list);

        lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Without fine or coarse permission the list is built at once with no location, and fine
        // location is requested. The grant result only starts location updates and does not
        // rebuild the list.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            buildList(null);
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return mRoot;
        }

        if (lm != null) {
            // The network provider's cached fix is tried first and GPS is the fallback; no fresh
            // fix is requested here.
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        updateList();

        return mRoot;
    }

    /**
     * Rebuilds with the location field, which onLocationChanged may have replaced since the view
     * was created.
     */
    public void updateList() {
        buildList(location);
    }

    /**
     * Sorts the terminals by distance from the given location when needed, binds them to the list
     * view, and restores the saved filter toggles. A null or empty list leaves the view unchanged
     * and skips the analytics call.
     */
    private void buildList(final Location location) {

        // Stays true when the field already held a list from an earlier build; the sorted list is
        // then saved as the viewed terminals, while a list just taken from the shared context is
        // saved back as the main terminal list.
        boolean changeTerminals = true;

        if (terminals == null || ( terminals == null && terminals.size() == 0)) {
            changeTerminals = false;
            terminals = sysContext.getTerminals();
        }

        if (terminals != null && terminals.size() > 0) {
            WaitDialog wDialog = new WaitDialog();

            //Check if current location has changed
            boolean changeLocation = sysContext.getLocation() != location;
            // The check above compares references, so a new Location object with the same
            // coordinates still counts as a change and forces a re-sort.
            sysContext.setLocation(location);

            // If sorting has not occured for this location
            boolean sortList = sysContext.getTerminalListSorted() == false || changeLocation;

            try {

                if (sortList) {

                    // The wait dialog is shown only on the sorting path; the finally block closes
                    // it under the same condition.
                    wDialog.show(getActivity(), getString(R.string.building_list));

                    double longitude = 0;
                    double latitude = 0;

                    if (location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }

                    // To measure the time of execution
                    long startTime = System.currentTimeMillis();

                    for (Terminal terminal : terminals) {

                        // Each distance is stored on the terminal itself, so the comparator and
                        // the shared context see the same values. With no location, a terminal at
                        // 10, 20 is measured from 0, 0.
                        terminal.distance = SystemContext.kmDistanceBetweenPoints(terminal.lat, terminal.lng, latitude, longitude);

                    }

                    // Ascending order puts the nearest terminal first; Double.compare also gives a
                    // fixed order for equal or NaN distances.
                    Collections.sort(terminals, new Comparator<Terminal>() {
                        @Override
                        public int compare(Terminal o1, Terminal o2) {
                            return Double.compare(o1.distance, o2.distance);
                        }
                    });

                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.e("sorting time", Long.toString(elapsedTime));

                    if (changeTerminals)
                        sysContext.setViewedTerminals(terminals);
                    else
                        sysContext.setTerminals(terminals);

                }

                // A new adapter is made on every build, even when sorting was skipped, so the
                // click handler and the buttons work on the current list.
                adapter = new ParkpamsListViewAdapter(getActivity(), terminals);

                lView.setAdapter(adapter);

                lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                        // The row is marked as selected before any info lookup, so the highlight
                        // appears even when the download then fails.
                        adapter.setSelectedItem(position);

                        Terminal terminal = (Terminal) arg0.getItemAtPosition(position);

                        // Info is downloaded when it is already loaded or when the terminal has no
                        // stored info id (-1). Only a terminal with an id but no loaded info is
                        // restored from the database and shown.
                        if (terminal.info != null) {
                            downloadInfo(terminal);
                        } else if (terminal.infoid == -1) {
                            downloadInfo(terminal);
                        } else {
                            // restore terminal info from the database
                            terminal.info =  db.getInfoById(terminal.infoid);
                            showInfo(terminal);
                        }

                    }
                });


                // The label is the resource text, a space and the full count; for 12 terminals it
                // reads as that text followed by " 12".
                tvCount = (TextView) mRoot.findViewById(R.id.terminal_count_lbl);
                tvCount.setVisibility( terminals.size() > 0 ? View.VISIBLE : View.GONE);
                tvCount.setText(getResources().getString(R.string.terminal_count) + " " + Integer.toString(terminals.size()));
                adapter.setTextView(tvCount);
                // Each toggle keeps one mapping everywhere in the class: bSellList goes to
                // setBuysell, bOpenList to setOpen and bBuyList to setBuy.
                adapter.setBuysell(sysContext.bSellList);
                adapter.setOpen(sysContext.bOpenList);
                adapter.setBuy(sysContext.bBuyList);

                // The filter runs here only when at least one toggle or currency is on. The buttons
                // pass the same constraint "1", and onSave passes "3".
                if (sysContext.bBuyList || sysContext.bOpenList || sysContext.bSellList
                        || !sysContext.getCurrFilterActiveList().isEmpty()) {
                    // filter by sysContext settings
                    adapter.getFilter().filter("1");
                }

            } catch (Exception e) {
                // errors while building the list are ignored
            } finally {
                // The finally block also runs after an exception has been swallowed, so the dialog
                // opened for sorting never stays on screen.
                if (sortList) {
                    wDialog.close();
                }
                sendScreenToAnalytic("list");
            }
        }
    }

    /**
     * Stores the terminal as the edited one in the shared context before asking MainActivity to
     * show the item, because TerminalFragment reads it from there. It falls back to getActivity
     * when the cached activity field is null.
     */
    private void showInfo(Terminal terminal) {
        sysContext.setEditedTerminal(terminal);

        if (activity != null) {
            activity.showItem(false);
        }
        else {
            Activity a = getActivity();
            if (a != null) {
                MainActivity m = (MainActivity)a;
                if (m != null)
                    m.showItem(false);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // the updates that onRequestPermissionsResult asked for end with the screen
        if (lm != null)
            lm.removeUpdates(this);
    }

    /**
     * Flips the view's Boolean tag and sets the matching background: a tag of true becomes false
     * with the inactive resource, and false becomes true with the pressed resource. The tag must
     * already hold a Boolean, or the unboxing cast fails.
     */
    private void buttonPress(View view, int pressedButtonResId, int inactiveButtonResId) {

        boolean pressed = (boolean)view.getTag();

        if (pressed) {
            view.setBackgroundResource(inactiveButtonResId);
            view.setTag(false);
        }
        else {

            view.setBackgroundResource(pressedButtonResId);
            view.setTag(true);
        }

    }

    private void initButton(View root) {

        // init open button
        openBtn = (Button)root.findViewById(R.id.openListBtn);
        // The tag starts as the inverse of the stored flag so that the buttonPress call below
        // flips it back. If bOpenList is true, the tag is set to false, and buttonPress then sets
        // it to true with the pressed background.
        openBtn.setTag(!sysContext.bOpenList);

        buttonPress(openBtn, R.drawable.roundbuttonleft, R.drawable.roundbuttonleftclear);

        openBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until buildList has made an adapter, for example while the list is empty, clicks
                // change nothing.
                if (adapter==null) return;
                buttonPress(v, R.drawable.roundbuttonleft, R.drawable.roundbuttonleftclear);
                // The tag after the toggle is the new filter state. It goes to the adapter and to
                // the shared context, so the next buildList restores it.
                adapter.setOpen((boolean)v.getTag());
                sysContext.bOpenList = (boolean)v.getTag();
                adapter.getFilter().filter("1");
            }
        });

        // init type1 button
        type1Btn = (Button)root.findViewById(R.id.type1ListBtn);
        type1Btn.setTag(!sysContext.bBuyList);

        // A color resource serves as the pressed background of this button, and a drawable as its
        // inactive one.
        buttonPress(type1Btn, R.color.type1Color, R.drawable.borderbutton);

        type1Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter==null) return;
                buttonPress(v, R.color.type1Color, R.drawable.borderbutton);
                adapter.setBuy((boolean)v.getTag());
                sysContext.bBuyList = (boolean)v.getTag();
                adapter.getFilter().filter("1");
            }
        });

        // init type2 button
        type2Btn = (Button)root.findViewById(R.id.type2ListBtn);
        type2Btn.setTag(!sysContext.bSellList);
        buttonPress(type2Btn, R.drawable.roundbuttonright, R.drawable.roundbuttonrightclear);
        type2Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter==null) return;
                buttonPress(v, R.drawable.roundbuttonright, R.drawable.roundbuttonrightclear);
                // This button drives the sell flag, which the adapter receives through setBuysell.
                adapter.setBuysell((boolean)v.getTag());
                sysContext.bSellList = (boolean)v.getTag();
                adapter.getFilter().filter("1");
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; the list keeps its order until updateList is called.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Ignores the request code and grant results and checks the permissions again itself. If
     * either is held, it registers this fragment with the network and GPS providers that exist,
     * with zero minimum time and distance, so every fix reaches onLocationChanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        lm  = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (lm == null) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<String> providers = lm.getAllProviders();

        if (providers.contains(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
        if (providers.contains(LocationManager.GPS_PROVIDER))
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);

    }

    private ServerApi getServerApi() {
        return ((MainActivity)getActivity()).getServerApi();
    }

    // returns true when the activity is gone (or the fragment detached from it) and must not be
    // used
    private Boolean isActivityGone() {
        // From API 17 the activity's isDestroyed decides; below that only isFinishing can be
        // checked.
        boolean bResult = true;

        if (getActivity() == null)
            return true;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            bResult = getActivity().isDestroyed();
        }
        else {
            bResult = getActivity().isFinishing();

            if (bResult)
                return true;

            bResult = getActivity() == null;

        }

        return bResult;
    }

    public MainActivity getMainActivity() {
        return getActivity()!=null ? (MainActivity)getActivity() : null;
    }

    /**
     * Fetches the terminal's info from the relative path atm/<id>/info (id 42 gives atm/42/info)
     * and shows the activity's wait indicator until a callback arrives. Every outcome ends in
     * showInfo, including an unsuccessful response, a network failure or no connection, so the
     * item screen opens with info only if it arrived.
     */
    private void downloadInfo(final Terminal terminal) {

        if (isActivityGone())
            return;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {

            Call<Info> call = getServerApi().getInfo("atm/" + Integer.toString(terminal.id) + "/info");

            getMainActivity().showWait(null);

            call.enqueue(new Callback<Info>() {

                @Override
                public void onResponse(Call<Info> call, Response<Info> response) {

                    // Callbacks can arrive after the fragment has left its activity; returning
                    // here also skips closeWait and showInfo.
                    if (isActivityGone())
                        return;

                    getMainActivity().closeWait();

                    if (response.isSuccessful()) {

                        terminal.info = response.body();
                        db.addInfo(response.body());
                        // The database link uses the id from the response body, not the terminal's
                        // own id.
                        db.updateTerminalWithInfo(terminal, response.body().id);

                    }

                    showInfo(terminal);
                }

                @Override
                public void onFailure(Call<Info> call, Throwable t) {

                    if (isActivityGone())
                        return;

                    getMainActivity().closeWait();
                    // The failure alert comes first, and the item screen still opens without info.
                    SystemContext.showAlertDialog(getMainActivity(), getResources().getString(R.string.network_error));
                    showInfo(terminal);

                }
            });

        } else {
            // todo show error here
            showInfo(terminal);
        }
    }

    /**
     * Fetches the same info with an HttpTask at a full URL built from the current locale and the
     * terminal id, and waits for the task with get(). onDone parses the JSON into Info with Gson
     * and stores it as downloadInfo does, but only onError and the offline branch call showInfo.
     */
    private void downloadInfoWithHttpTask(final Terminal terminal) {

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {

            try {
                new HttpTask() {

                    @Override
                    protected void onDone(String s) throws JSONException {
                        Gson gson = new Gson();
                        Info info = gson.fromJson(s, Info.class);
                        terminal.info = info;
                        db.addInfo(info);
                        db.updateTerminalWithInfo(terminal, info.id);
                    }

                    @Override
                    protected void onError(String error) {
                        showInfo(terminal);
                    }
                }.execute("http://" + "api.app.example" + ":8080/" + SystemContext.getCurrentLocale() + "/bitmap/" + "atm/" + Integer.toString(terminal.id) + "/info").get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            // todo show error here

            if (terminal.images!=null && terminal.images.size() > 0)
                terminal.images.get(0).loadImage();

            showInfo(terminal);
        }

    }

    /**
     * Fetches the first image's bitmap when none is loaded yet. A received bitmap is stored on the
     * image, recorded in the database when saving succeeds, and then the item is shown. A null
     * bitmap shows nothing; an error, a cached bitmap or a terminal with no images shows the item
     * straight away.
     */
    private void loadImage(final Terminal terminal) {
        // load image for item
        if (terminal.images!=null && terminal.images.size() > 0) {
            final ImageBitmaps image = terminal.images.get(0);
            try {
                if (image.bitmap == null) {

                    new HttpImageTask() {

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                        }

                        @Override
                        protected void onDone(Bitmap s) throws JSONException {

                            if (s != null) {
                                image.bitmap = s;
                                if (image.saveImage(getActivity())) {
                                    db.updateTerminalWithImage(terminal);
                                }
                                showInfo(terminal);
                            }
                        }

                        @Override
                        protected void onError(Bitmap error) {
                            showInfo(terminal);
                        }

                        @Override
                        protected void onPreExecute() {
                        }
                    }.execute(image.getImagePath() + "?w=" + sysContext.getItemImageHeight() + "&h=" + sysContext.getItemImageWidth()).get();
                } else {
                    showInfo(terminal);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        else {
            showInfo(terminal);
        }

    }

    @Override
    public RelativeLayout getMainLayout() {
        return main;
    }

    @Override
    public View getMain() {
        return mRoot;
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onSave() {
        // Runs the adapter filter with constraint "3"; a list must have been built first, because
        // adapter is only set by buildList.
        adapter.getFilter().filter("3");
    }

    @Override
    public void onSaveCurrFilter() {
        // Saving the currency filter takes the same path as onSave.
        onSave();
    }

}
