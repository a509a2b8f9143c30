/*
 * Shows terminals from SystemContext on a Google map, either as clustered items through a
 * ClusterManager and TerminalClusterRenderer or as plain markers, and opens a terminal's details
 * when its marker or info window is clicked. onCreateView inflates the layout, wires the filter
 * and zoom buttons and asks the map fragment for the map. onMapReady then builds the cluster
 * manager, the four lookup maps and all listeners, loads terminals and places the camera. Every
 * camera stop and filter change goes through refillMap, which adds only visible, not yet drawn
 * terminals that pass the button filters. Details come from downloadInfo or the local DBHelper and
 * end in showInfo, which hands the terminal to MainActivity through SystemContext.
 */
package Fragments;

import Classes.DBHelper;
import Classes.SystemContext;
import Classes.TerminalCluster;
import Classes.TerminalClusterRenderer;

import Model.ImageBitmaps;
import Model.Info;
import Model.Terminal;

import Network.HttpImageTask;
import Network.HttpTask;
import Network.ServerApi;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garranor.BaseFragment;
import com.garranor.MainActivity;
import com.garranor.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the map through getMapAsync(this) in onCreateView. Most members assume that map,
 * mClusterManager and the lookup maps were set in onMapReady, so they must not run before the map
 * is ready.
 */
public class GglMapFragment extends BaseFragment implements OnMapReadyCallback {

    View mRoot;
    RelativeLayout main;
    private List<Terminal> terminals;
    SystemContext systemContext;
    private GoogleMap map;
    private Location mLastKnownLocation;
    /**
     * Cluster item to terminal, used by cluster-mode clicks and the info window.
     * mTerminalClusterDictionary is its reverse and tells whether a terminal is already on the
     * map as a cluster item.
     */
    private Map<TerminalCluster, Terminal> mClusterTerminalDictionary;
    /**
     * A non-null entry here means the terminal already has an item in the cluster manager;
     * refillMap uses this to skip it, and addCircleToMap uses it to find the item to remove.
     */
    private Map<Terminal, TerminalCluster> mTerminalClusterDictionary;
    /**
     * Plain-mode counterparts: terminal to the Marker added with map.addMarker, and back.
     * refillMap also checks mTerminalMarkerDictionary to skip terminals already drawn, and the
     * info-window click uses mMarkerTerminalDictionary when clustering is off.
     */
    private Map<Terminal, Marker> mTerminalMarkerDictionary;
    private Map<Marker, Terminal> mMarkerTerminalDictionary;
    private ClusterManager<TerminalCluster> mClusterManager;
    /**
     * Last item and last cluster clicked, set by the cluster manager's click listeners and read
     * later by the info-window click handler and both info-window adapters; neither is reset after
     * use.
     */
    private TerminalCluster clickedClusterItem;
    private Cluster<TerminalCluster> clickedCluster;
    /**
     * Zoom used for device-location moves; zoomToMyLocation adds 0.8 to it, so that camera lands
     * at 12.8.
     */
    private static final float DEFAULT_ZOOM = 12f;
    FusedLocationProviderClient mFusedLocationProviderClient;
    private Button openBtn;
    private Button type1Btn;
    private Button type2Btn;
    /**
     * Set true by addMarkers and by setNeedLoad; when true, onMapReady reloads terminals even if
     * the manager already holds plain markers.
     */
    private boolean bNeedLoad = false;
    BitmapDescriptor bmD;

    DBHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Maps SDK so factories such as CameraUpdateFactory can be used before the
        // map itself is ready.
        MapsInitializer.initialize(getActivity().getApplicationContext());

        // Construct a FusedLocationProviderClient.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    // Finds the map fragment in the layout
    private MapFragment getMapFragment() {
        FragmentManager fragmentManager;
        // Before Lollipop the map fragment is looked up in this fragment's own manager, from
        // Lollipop on in the child manager; null is returned when there is no manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            fragmentManager = getFragmentManager();
        else
            fragmentManager = getChildFragmentManager();

        if (fragmentManager == null)
            return null;

        return (MapFragment)fragmentManager.findFragmentById(R.id.map);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MapFragment mapFragment = getMapFragment();

        // The camera state is saved before the map fragment goes, so onMapReady can restore it
        // through MapStateManager when SystemContext says the location was already zoomed.
        if (map != null)
            (new MapStateManager(getActivity())).saveMapState(map);

        // The map fragment is removed only while it is resumed and this fragment still has a
        // manager; otherwise it is left in place.
        if (mapFragment != null &&
                mapFragment.isResumed() &&
                getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot  = inflater.inflate(R.layout.fragment_ggl_map, container, false);
        // systemContext must be set before initButton, which reads the saved filter flags from it.
        systemContext = SystemContext.getInstance();

        initButton(mRoot);

        // actionbar
        ActionBar actionbar = ((MainActivity)this.getActivity()).getSupportActionBar();
        if (actionbar != null)
            actionbar.show();

        main = (RelativeLayout)mRoot.findViewById(R.id.map_parent);

        db = new DBHelper(getActivity());

        MapFragment mapFragment  = getMapFragment();
        systemContext.setActiveFragment(0);
        // The map arrives later in onMapReady; until then map and mClusterManager stay null, which
        // the zoom buttons and the mode toggle below check.
        mapFragment.getMapAsync(this);

        sendScreenToAnalytic("Map");

        // toggles between clustered and plain markers
        ((Button) mRoot.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to switch until onMapReady has made the cluster manager
                if (mClusterManager == null)
                    return;
                ((TerminalClusterRenderer) mClusterManager.getRenderer()).setMarkersToCluster(!((TerminalClusterRenderer) mClusterManager.getRenderer()).getMarkersToCluster());

                // Flipping the renderer's mode does not move items already drawn. updateMap forces
                // a filtered refill, so once a camera position has been recorded refillMap clears
                // the map and redraws the visible terminals in the new mode.
                terminals = systemContext.getTerminals();

                if (terminals != null && terminals.size() > 0) {
                    updateMap(terminals);
                }

                // Cluster mode routes info windows through the manager's MarkerManager, which
                // hands them to the collection adapter set in onMapReady; plain mode uses
                // ParkmapsInfoWindowAdapter directly.
                if (((TerminalClusterRenderer) mClusterManager.getRenderer()).getMarkersToCluster()) {
                    map.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                }
                else {
                    map.setInfoWindowAdapter(new ParkmapsInfoWindowAdapter());
                }
            }
        });

        return mRoot;
    }

    /**
     * Camera at the last refill. Null means no refill has run yet or reloadMarkers reset it, which
     * makes the next refill pass bClear and redraw everything visible.
     */
    CameraPosition mPreviousCameraPosition = null;

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // A null map means it could not be created: Play services availability is checked, a
        // resolvable problem gets the standard error dialog with request code 12, any other
        // problem shows a toast, and in every case the Play services store listing is opened and
        // setup stops.
        if (map == null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

            if (status != ConnectionResult.SUCCESS)
            {
                Log.e("statuscode", "" + status);

                if( GooglePlayServicesUtil.isUserRecoverableError(status) )
                {
                    Dialog dialog = GooglePlayServicesUtil
                            .getErrorDialog(status, getActivity(),
                                    12);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.app_name), Toast.LENGTH_LONG).show();
                }
            }
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=ru")));
            return;
        }

        mClusterManager = new ClusterManager<TerminalCluster>(getActivity(), this.map);
        // Animation is off, so reclustering after each refill redraws without transitions.
        mClusterManager.setAnimation(false);

        // Every camera stop triggers an unforced refill, which returns early when zoom and visible
        // bounds match the last refill.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                refillMap(false);
            }
        });

        // Marker clicks go to the cluster manager, which dispatches them to the cluster and item
        // listeners set below.
        map.setOnMarkerClickListener(mClusterManager);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Opens the terminal directly on an item click; returning false lets the default
        // marker-click handling continue.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<TerminalCluster>() {
            @Override
            public boolean onClusterItemClick(TerminalCluster item) {
                Terminal term = mClusterTerminalDictionary.get(item);

                openTerminal(term);

                return false;
            }
        });

        // At maximum zoom a cluster cannot split further, so its terminals are listed in a popup;
        // below it the camera moves to the cluster three zoom levels closer, capped at the
        // maximum.
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<TerminalCluster>() {
            @Override
            public boolean onClusterClick(Cluster<TerminalCluster> cluster) {
                // store for later use in manage click
                clickedCluster = cluster;

                if (isZoomMaximum()) {
                    if (clickedCluster != null) {
                        Collection<TerminalCluster> markers = clickedCluster.getItems();

                        if (markers != null && markers.size() > 0) {
                            List<Terminal> lst = new ArrayList<Terminal>();

                            for (Iterator<TerminalCluster> it = markers.iterator(); it.hasNext();) {
                                TerminalCluster item = it.next();
                                lst.add(item.getTerminal());
                            }

                            showTerminalPopup(lst);
                        }
                    }
                }
                else
                    zoomToLocation(clickedCluster.getPosition(), false);

                return false;
            }
        });

        // Set again here; the manager keeps a single item-click listener, so this one replaces the
        // one above and an item click only records the item for the info-window handlers.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<TerminalCluster>() {
            @Override
            public boolean onClusterItemClick(TerminalCluster item) {
                // store for later use in manage click
                clickedClusterItem = item;

                return false;
            }
        });

        // The renderer holds the cluster/plain mode flag and supplies the terminal icons used in
        // both modes.
        mClusterManager.setRenderer(new TerminalClusterRenderer(getActivity(), map, mClusterManager));

        this.map.getUiSettings().setMyLocationButtonEnabled(false);

        this.map.getUiSettings().setZoomControlsEnabled(false);

        // Info windows for the whole map go to the MarkerManager; markers in the manager's item
        // collection get ParkmapsInfoWindowAdapter.
        this.map.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new ParkmapsInfoWindowAdapter());

        // The lookup maps are created only here, so clearMap, refillMap and the click handlers
        // depend on onMapReady having run.
        mClusterTerminalDictionary = new HashMap<TerminalCluster, Terminal>();
        mTerminalClusterDictionary = new HashMap<Terminal, TerminalCluster>();
        mTerminalMarkerDictionary = new HashMap<Terminal, Marker>();
        mMarkerTerminalDictionary = new HashMap<Marker, Terminal>();

        // Terminals are loaded when a reload was requested or when the manager's item collection
        // holds no markers.
        if (bNeedLoad || mClusterManager.getMarkerCollection().getMarkers().size() == 0)
            loadDataFromDB();

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // In cluster mode the saved clickedClusterItem gives the terminal; with none
                // saved, the camera moves toward the saved cluster and nothing is opened. In plain
                // mode the marker is looked up directly.
                Terminal term = null;

                if (((TerminalClusterRenderer) mClusterManager.getRenderer()).getMarkersToCluster()) {
                    // try set saved terminal
                    if (clickedClusterItem == null) {
                        Collection<TerminalCluster> markers = clickedCluster.getItems();

                        if (markers != null && markers.size() > 0)
                            zoomToLocation(clickedCluster.getPosition(), false);
                    }
                    else
                        term = clickedClusterItem.getTerminal();
                }
                else
                    term = mMarkerTerminalDictionary.get(marker);

                if (term == null)
                    return;

                // Nothing opens while SystemContext has no terminals.
                if (systemContext.getTerminals() == null || systemContext.getTerminals() != null && systemContext.getTerminals().size() == 0)
                    return;

                // An infoid of -1 means no stored info, so it is downloaded; with a stored id, an
                // online device fetches it again and an offline one reads the stored row.
                if (term.info == null) {
                    if (term.infoid == -1) {
                        downloadInfo(term, db);
                    }
                    else {
                        if (SystemContext.isOnline(getActivity(), false))
                            downloadInfo(term, db);
                        else {
                            term.info = db.getInfoById(term.infoid);
                            showInfo(term);
                        }
                    }
                }
                else
                    showInfo(term);
            }
        });

        // The first entry centres on the device (getDeviceLocation marks the location as zoomed);
        // later entries restore the camera saved in onDestroyView and the my-location layer state,
        // which needs a location permission.
        if (!systemContext.isLocationZoomed())
            getDeviceLocation();
        else {
            MapStateManager manager = new MapStateManager(getActivity());
            CameraPosition position = manager.getSavedCameraPosition();

            if (position != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }

            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            map.setMyLocationEnabled(manager.isMyLocation());
        }
    }

    /**
     * Forces a full redraw: clearing the previous position makes the next refill pass bClear and
     * bypass the unchanged-camera check.
     */
    public void reloadMarkers(boolean bFilter) {
        if (map != null) {
            mPreviousCameraPosition = null;
            clearMap();
            refillMap(bFilter);
        }
    }

    /**
     * Visible bounds at the last refill, compared exactly against the current ones to tell whether
     * the map was panned.
     */
    VisibleRegion visibleRegion;

    public void refillMap(boolean bFilter) {
        // Posted to the main looper, so the refill runs after the current callback returns and
        // reads the camera then; bFilter is captured by the Runnable.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
                CameraPosition cameraPosition = map.getCameraPosition();
                VisibleRegion region = map.getProjection().getVisibleRegion();

                // skip the refill when neither the zoom nor the visible region has changed
                if (!bFilter && mPreviousCameraPosition != null
                        && (mPreviousCameraPosition.zoom == cameraPosition.zoom)
                        && (visibleRegion != null)
                        && (visibleRegion == null
                        || (visibleRegion.latLngBounds.northeast.latitude == region.latLngBounds.northeast.latitude
                        && visibleRegion.latLngBounds.northeast.longitude == region.latLngBounds.northeast.longitude
                        && visibleRegion.latLngBounds.southwest.latitude == region.latLngBounds.southwest.latitude
                        && visibleRegion.latLngBounds.southwest.longitude == region.latLngBounds.southwest.longitude))
                        )
                    return;

                // Stored before the terminal check, so a refill that finds no terminals still
                // records this region.
                visibleRegion = region;

                // lst collects terminals to draw, those passing the button filters; lstViewed
                // collects every newly visible one, filtered or not, and is passed to
                // SystemContext.
                List<Terminal> lst = new ArrayList<Terminal>();
                List<Terminal> lstViewed = new ArrayList<Terminal>();

                if (systemContext.getTerminals() == null || systemContext.getTerminals() != null && systemContext.getTerminals().size() == 0)
                    return;

                // After a previous refill, a forced refill or a zoom change empties the map so the
                // loop re-adds all visible terminals. For example zoom 12 to 13 clears and
                // redraws, while a pan at zoom 12 keeps the old items and adds only new ones.
                if (mPreviousCameraPosition != null && (bFilter || (cameraPosition != null && (mPreviousCameraPosition.zoom != cameraPosition.zoom)))) {
                    // остановимся тут чтобы после перемещения камеры маркеры в старой
                    // позиции сразу уничтожились
                    clearMap();
                }

                for (Terminal term : systemContext.getTerminals()) {
                        LatLng position = new LatLng(term.lat, term.lng);

                        // Only terminals inside the visible bounds are considered. Terminals
                        // already on the map (as a cluster item or a plain marker) are skipped, so
                        // panning adds only newly visible ones.
                        if (region.latLngBounds.contains(position)) {
                            // если это уже показанный терминал то пропусти
                            if (mTerminalClusterDictionary.get(term) != null || mTerminalMarkerDictionary.get(term) != null)
                                continue;

                            lstViewed.add(term);

                            if (SystemContext.isFiltering(term, (Boolean) openBtn.getTag(), (Boolean) type1Btn.getTag(), (Boolean) type2Btn.getTag()))
                                lst.add(term);
                        }
                }

                systemContext.setViewedTerminals(lstViewed);
                // Items are added without the filter check since lst is already filtered; bClear
                // is true on the first refill or after a zoom change.
                addMarkers(lst, false, mPreviousCameraPosition == null || (mPreviousCameraPosition.zoom != cameraPosition.zoom));
                mPreviousCameraPosition = cameraPosition;

                // Reclusters so the renderer shows the items just added.
                mClusterManager.cluster();
            }
        } );
    }

    /**
     * Same lookup as the info-window click, except a stored infoid is read from the database
     * without checking connectivity.
     */
    public void openTerminal(Terminal term) {
        if (term != null) {
            if (term.info == null) {
                if (term.infoid == -1) {
                    downloadInfo(term, db);
                }
                else {
                    term.info = db.getInfoById(term.infoid);
                    showInfo(term);
                }
            }
            else
                showInfo(term);
        }
    }

    /**
     * Exact float comparison with the map's maximum; for example a maximum of 21 and a camera at
     * 20.9 counts as not maximal, so a cluster click zooms again instead of opening the popup.
     */
    public boolean isZoomMaximum() {
        return map.getMaxZoomLevel() == map.getCameraPosition().zoom;
    }

    /**
     * Called for a terminal picked from the cluster popup; makes the same online/offline choice as
     * the info-window click.
     */
    @Override
    public void onShowTerminalFromMapPopup(Terminal term) {
        if (term.info == null) {
            if (term.infoid == -1) {
                downloadInfo(term, db);
            }
            else {
                if (SystemContext.isOnline(getActivity(), false))
                    downloadInfo(term, db);
                else {
                    term.info = db.getInfoById(term.infoid);
                    showInfo(term);
                }
            }
        }
        else
            showInfo(term);
    }

    private ServerApi getServerApi() {
        return ((MainActivity)getActivity()).getServerApi();
    }

    // returns true when the activity is gone (or the fragment detached from it) and callbacks
    // must not touch it
    private Boolean isActivityGone() {
        if (getActivity() == null)
            return true;
        // From API 17 isDestroyed is checked; earlier releases only offer isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return getActivity().isDestroyed();
        else  {
            if (getActivity().isFinishing())
                return true;
            else
                return (getActivity() == null);
        }
    }

    public MainActivity getMainActivity()
    {
        if( getActivity() != null)
            return (MainActivity)getActivity();
        else
            return null;
    }

    private void downloadInfo(final Terminal term, final DBHelper db) {
        if (isActivityGone())
            return;

        // An active, connected network is required; otherwise the terminal is shown with whatever
        // info it already has.
        NetworkInfo activeInfo = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()) {
            // The path is built from the terminal id, for example id 42 gives atm/42/info.
            Call<Info> lstinfo = getServerApi().getInfo("atm/" + Integer.toString(term.id) + "/info");

            // The wait indicator is closed in both callbacks, unless the activity is gone by then.
            getMainActivity().showWait(null);

            lstinfo.enqueue(new Callback<Info>() {
                @Override
                public void onResponse(Call<Info> call, Response<Info> response) {
                    if (isActivityGone())
                        return;

                    getMainActivity().closeWait();

                    // A successful body is kept on the terminal, saved, and linked to the terminal
                    // row by its id; an unsuccessful status still falls through to showInfo with
                    // term.info unchanged.
                    if (response.isSuccessful()) {
                        term.info = response.body();
                        db.addInfo(response.body());
                        db.updateTerminalWithInfo(term, response.body().id);
                    }

                    showInfo(term);
                }

                @Override
                public void onFailure(Call<Info> call, Throwable t) {
                    if (isActivityGone())
                        return;

                    getMainActivity().closeWait();

                    // A failure shows an alert and still opens the terminal without fresh info.
                    SystemContext.showAlertDialog(getMainActivity(), getResources().getString(R.string.network_error));

                    showInfo(term);
                }
            });
        }
        else
            showInfo(term);
    }

    /**
     * Alternative download through HttpTask with a locale-specific URL; on success the parsed Info
     * is stored as in downloadInfo and the first image is fetched before the terminal is shown.
     */
    private void downloadInfoWithHttpTask(final Terminal term, final DBHelper db) {
        if (getActivity() == null)
            return;

        NetworkInfo activeInfo = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()) {
            HttpTask task = new HttpTask() {
                protected void onDone(String json) throws JSONException {
                    Info info = new Gson().fromJson(json, Info.class);

                    term.info = info;
                    db.addInfo(info);
                    db.updateTerminalWithInfo(term, info.id);

                    loadImage(term);
                }

                // A failed request shows the terminal with its existing data.
                protected void onError(String code) {
                    showInfo(term);
                }
            };

            task.execute("http://api.terminals.example:8080/" + SystemContext.getCurrentLocale() + "/bitmap/atm/" + Integer.toString(term.id) + "/info");
        }
        else
            showInfo(term);
    }

    // загрузка и показ изображения
    private void loadImage(final Terminal term)
    {
        // Only the first image is considered; it is fetched only when it has neither a bitmap nor
        // a non-empty local path, otherwise the terminal is shown at once.
        if (term.getImages() != null && term.getImages().size() > 0)  {
            final ImageBitmaps image = term.getImages().get(0);

            try {
                if (image.bitmap == null && (image.localpath == null || (image.localpath != null && image.localpath.length() == 0))) {
                    HttpImageTask task = new HttpImageTask() {
                        protected void onPreExecute() {
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                        }

                        // A downloaded bitmap is kept and written through saveImage, and the
                        // database is updated only when saving succeeds; the terminal is shown
                        // either way. A null bitmap leads to no showInfo call.
                        protected void onDone(Bitmap b) throws JSONException {
                            if (b != null) {
                                image.bitmap = b;

                                if (image.saveImage(getActivity()))
                                    db.updateTerminalWithImage(term);

                                showInfo(term);
                            }
                        }

                        protected void onError(Bitmap bt) {
                            showInfo(term);
                        }
                    };

                    // get() makes this method wait for the task's result; the query carries image
                    // size values from SystemContext.
                    task.execute(image.getImagePath() + "?w=" + systemContext.getItemImageHeight() + "&h=" + systemContext.getItemImageWidth()).get();
                }
                else
                    showInfo(term);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        else
            showInfo(term);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showInfo(Terminal term) {
        if (getActivity() == null)
            return;

        Location loc = null;

        // Without fine location, permission is requested and the terminal is shown
        // without computing a distance.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.LOCATION_PERMISSION);

            showInfoEx(term);

            return;
        }
        else
            map.setMyLocationEnabled(true);

        LocationManager manager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (manager != null) {
            // getBestProvider may return a disabled provider. When no fix is available, no
            // distance is computed.
            String provider = manager.getBestProvider(new Criteria(), false);
            loc = manager.getLastKnownLocation(provider);
        }

        // The coordinates stay at 0 without a fix, but they are used only when loc is non-null.
        double fLongitude = 0f, fLatitude = 0;

        if (loc != null) {
            fLongitude = loc.getLongitude();
            fLatitude = loc.getLatitude();
        }

        // вычисляем расстояние до терминала
        if (term != null) {
            // A distance below 0.0001 counts as not yet computed. Once set from a fix, it is kept
            // on later calls.
            if (term.distance < 0.0001 && loc != null) {
                // Uses SystemContext.kmDistanceBetweenPoints with the terminal first and the
                // device second.
                term.distance = SystemContext.kmDistanceBetweenPoints(term.lat, term.lng, fLatitude, fLongitude);
            }
        }

        showInfoEx(term);
    }

    private void showInfoEx(Terminal term) {
        // The zoom and terminal go to SystemContext before MainActivity shows the item, so
        // zoomToLocation with bRestore can later reuse both.
        systemContext.setZoom(map.getCameraPosition().zoom);
        systemContext.setEditedTerminal(term);
        ((MainActivity)getActivity()).showItem(false);
    }

    /**
     * Empties all four lookup maps, every object drawn on the map and the cluster manager's items;
     * terminal bShowed flags are left as they are.
     */
    public void clearMap() {
        mTerminalClusterDictionary.clear();
        mTerminalMarkerDictionary.clear();
        mClusterTerminalDictionary.clear();
        mMarkerTerminalDictionary.clear();
        map.clear();
        mClusterManager.clearItems();
    }

    /**
     * Marks that a reload is needed, reloads from SystemContext when given null, and draws the
     * list in the renderer's current mode. With bFilter false every terminal is drawn; with it
     * true each one is added, kept or removed by the button filters.
     */
    public void addMarkers(List<Terminal> lstMarkers, boolean bFilter, boolean bClear) {
        bNeedLoad = true;

        if (lstMarkers == null)
            loadDataFromDB();

        if(mClusterManager == null || lstMarkers == null)
            return;

        if (bClear)
            clearMap();

        if (((TerminalClusterRenderer)mClusterManager.getRenderer()).getMarkersToCluster()) {
            // Times the cluster-mode pass and logs its duration in milliseconds.
            long start = System.currentTimeMillis();
            for (Terminal term : lstMarkers) {
                addCircleToMap(term, bFilter);
            }
            long stop = System.currentTimeMillis();

            Log.e("addCircleToMap", "duration = " + Long.toString(stop - start));
        }
        else {
            for ( Terminal term: lstMarkers ) {
                BitmapDescriptor bmp = ((TerminalClusterRenderer)mClusterManager.getRenderer()).getIcon(term);

                if (!bFilter) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(term.lat, term.lng))
                            .icon(bmp));

                    mTerminalMarkerDictionary.put(term, marker);
                    mMarkerTerminalDictionary.put(marker, term);
                }
                else {
                    boolean bDisplay = SystemContext.isFiltering(term, (Boolean) openBtn.getTag(), (Boolean) type1Btn.getTag(), (Boolean) type2Btn.getTag());

                    // Removal depends on bShowed, which only doAddCircleToMap sets to true.
                    if (term.bShowed) {
                        if (!bDisplay) {
                            Marker marker = mTerminalMarkerDictionary.get(term);
                            mTerminalMarkerDictionary.remove(term);
                            mMarkerTerminalDictionary.remove(marker);

                            marker.remove();

                            term.bShowed = false;
                        }
                    }
                    else {
                        if (bDisplay) {
                            Marker marker = map.addMarker(new MarkerOptions()
                                    .position(new LatLng(term.lat, term.lng))
                                    .icon(bmp));

                            mTerminalMarkerDictionary.put(term, marker);
                            mMarkerTerminalDictionary.put(marker, term);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for filter changes: forces a refill, and exceptions thrown while posting it are
     * ignored.
     */
    public void filterMarkers() {
        try {
            refillMap(true);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Reapplies the filters to every terminal in cluster mode, timing the add/remove pass as d1
     * and the camera re-apply plus recluster as d2, in milliseconds, and shows both in a toast.
     */
    public void filterMarkersEx() {
        filtering = 0;
        maping = 0;
        adding = 0;

        // Falls back to SystemContext's list when no terminals are held locally.
        if (terminals == null || (terminals != null && terminals.size() == 0))
        {
            terminals = SystemContext.getInstance().getTerminals();
        }

        double d1 = 0;
        double d2 = 0;

        if(mClusterManager != null && terminals != null)
        {
            {
                long start = System.currentTimeMillis();

                for (Terminal term : terminals) {
                    addCircleToMap(term, true);
                }

                long stop = System.currentTimeMillis();
                d1 = (stop - start);
            }

            {
                long start = System.currentTimeMillis();
                CameraPosition cameraPosition = map.getCameraPosition();
                // Re-applies the current camera position before reclustering.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                mClusterManager.cluster();
                long stop = System.currentTimeMillis();
                d2 = (stop - start);
            }
        }

        Toast.makeText(getActivity(), Double.toString(d1) + " " + Double.toString(d2), Toast.LENGTH_SHORT).show();
    }

    // accumulated timings in ms
    double filtering;
    double maping;
    double adding;

    /**
     * Timed variant of addCircleToMap: filter checks add to filtering and removals add to maping.
     */
    private void addCircleToMapEx(Terminal term, boolean bFilter) {
        if (!bFilter)
            doAddCircleToMap(term);
        else {
            double start = System.currentTimeMillis();
            boolean bDisplay = SystemContext.isFiltering(term, (Boolean) openBtn.getTag(), (Boolean) type1Btn.getTag(), (Boolean) type2Btn.getTag());
            double stop = System.currentTimeMillis();

            filtering += (stop - start);

            if (term.bShowed) {
                if (!bDisplay) {
                    start = System.currentTimeMillis();

                    TerminalCluster cluster = mTerminalClusterDictionary.get(term);

                    mClusterManager.removeItem(cluster);
                    mClusterTerminalDictionary.remove(cluster);
                    mTerminalClusterDictionary.remove(term);

                    term.bShowed = false;

                    stop = System.currentTimeMillis();
                    maping += (stop - start);
                }
            }
            else {
                if (bDisplay)
                    doAddCircleToMap(term);
            }
        }
    }

    /**
     * Cluster-mode add or filter update for one terminal, where bShowed tells whether it already
     * has an item. For example, shown and now filtered out: its item is removed from the manager
     * and both maps; not shown and passing: it is added.
     */
    private void addCircleToMap(Terminal term, boolean bFilter) {
        if (!bFilter)
            doAddCircleToMap(term);
        else {
            boolean bDisplay = SystemContext.isFiltering(term, (Boolean) openBtn.getTag(), (Boolean) type1Btn.getTag(), (Boolean) type2Btn.getTag());

            if (term.bShowed) {
                if (!bDisplay) {
                    TerminalCluster cluster = mTerminalClusterDictionary.get(term);

                    mClusterManager.removeItem(cluster);
                    mClusterTerminalDictionary.remove(cluster);
                    mTerminalClusterDictionary.remove(term);

                    term.bShowed = false;
                }
            }
            else {
                if (bDisplay)
                    doAddCircleToMap(term);
            }
        }
    }

    /**
     * Creates the cluster item, registers it both ways and marks the terminal shown; the item is
     * rendered on the next cluster() call.
     */
    private void doAddCircleToMap(Terminal term) {
        LatLng pos = new LatLng(term.lat, term.lng);
        TerminalCluster cluster = new TerminalCluster(pos, term);
        mClusterManager.addItem(cluster);
        mClusterTerminalDictionary.put(cluster, term);
        mTerminalClusterDictionary.put(term, cluster);
        term.bShowed = true;
    }

    /**
     * Lets the host force onMapReady to reload the terminals.
     */
    public void setNeedLoad(boolean bValue) {
        bNeedLoad = bValue;
    }

    /**
     * Draws a 100 m green circle with a 2 px red outline at the terminal and moves the camera
     * there at zoom 15.
     */
    public void addMarker(Terminal term) {
        CircleOptions options = new CircleOptions();
        options.center(new LatLng(term.lat, term.lng));
        //radius in meters
        options.radius(100);
        options.fillColor(Color.GREEN);
        options.strokeColor(Color.RED);
        options.strokeWidth(2);

        map.addCircle(options);

        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(term.lat, term.lng), 15f);
        map.moveCamera(camera);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    /**
     * Each filter button's tag mirrors a SystemContext flag: it is first set to the inverse, then
     * the initial buttonPress flips it back and paints it. For example bOpenMap true gives tag
     * false, then tag true with the on style.
     */
    private void initButton(View mRoot) {
        openBtn = (Button)mRoot.findViewById(R.id.openBtn);
        openBtn.setTag(!(systemContext.bOpenMap));

        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click flips the tag and starts a filtered refill; the refill is posted, so it
                // runs after the flag is copied on the next line.
                buttonPress(v, R.drawable.roundbuttonleft, R.drawable.roundbuttonleftclear, true);
                systemContext.bOpenMap = (Boolean)v.getTag();
            }
        });

        buttonPress(openBtn, R.drawable.roundbuttonleft, R.drawable.roundbuttonleftclear, false);

        type1Btn = (Button)mRoot.findViewById(R.id.type1Btn);
        type1Btn.setTag(!(systemContext.bBuyMap));

        type1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPress(v, R.color.type1Color, R.drawable.borderbutton, true);
                systemContext.bBuyMap = (Boolean)v.getTag();
            }
        });

        buttonPress(type1Btn, R.color.type1Color, R.drawable.borderbutton, false);

        type2Btn = (Button)mRoot.findViewById(R.id.type2Btn);
        type2Btn.setTag(!(systemContext.bSellMap));

        type2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPress(v, R.drawable.roundbuttonright, R.drawable.roundbuttonrightclear, true);
                systemContext.bSellMap = (Boolean)v.getTag();
            }
        });

        buttonPress(type2Btn, R.drawable.roundbuttonright, R.drawable.roundbuttonrightclear, false);

        // The zoom buttons ignore clicks before the map is ready and swallow camera errors.
        ImageButton imgZoomPlusBtn = (ImageButton)mRoot.findViewById(R.id.mapZoomPlusBtn);
        imgZoomPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (map != null)
                        map.animateCamera(CameraUpdateFactory.zoomIn());
                }
                catch (Exception e) {}
            }
        });

        final ImageButton imgZoomMinusBtn = (ImageButton)mRoot.findViewById(R.id.mapZoomMinusBtn);
        imgZoomMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (map != null)
                        map.animateCamera(CameraUpdateFactory.zoomOut());
                }
                catch (Exception e) {
                }
            }
        });

        ImageButton myLocationBtn = (ImageButton)mRoot.findViewById(R.id.mapMyPositionBtn);
        myLocationBtn.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // зум
                zoomToMyLocation();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void zoomToMyLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requested through the fragment, so the result arrives at this fragment; before
                // Android M nothing is requested and the click simply ends.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.LOCATION_PERMISSION);
            }

            return;
        }

        if (map == null)
            return;

        map.setMyLocationEnabled(true);

        LocationManager manager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;

        if (manager != null) {
            String provider = manager.getBestProvider(new Criteria(), false);
            // Falls back to the map's own location layer when the provider has no last fix; a
            // toast reports when neither has one or there is no location manager.
            loc = manager.getLastKnownLocation(provider);

            if (loc == null)
                loc = map.getMyLocation();

            if (loc != null) {
                // Centres on the fix at DEFAULT_ZOOM + 0.8, that is 12.8.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                                .zoom(DEFAULT_ZOOM+0.8f)
                                .build());

                map.animateCamera(cameraUpdate);
            }
            else
                Toast.makeText(getActivity(), R.string.geolocation_is_not_ena, Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(getActivity(), R.string.geolocation_is_not_ena, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles the tag and style: a true tag switches to offColor with the main text colour and
     * becomes false; a false tag switches to onColor with white text and becomes true.
     * bStartAnimation set to true reapplies the filters.
     */
    private void buttonPress(View v, int onColor, int offColor, boolean bStartAnimation) {
        if ((Boolean)v.getTag()) {
            v.setBackgroundResource(offColor);
            ((Button) v).setTextColor(getResources().getColor(R.color.mainClr));
            v.setTag(false);
        }
        else {
            v.setBackgroundResource(onColor);
            ((Button) v).setTextColor(getResources().getColor(android.R.color.white));
            v.setTag(true);
        }

        if (bStartAnimation)
            filterMarkers();
    }

    /**
     * Saving or changing the filter set refills the map with filters applied.
     */
    @Override
    public void onSave() {
        filterMarkers();
    }

    @Override
    public void onSaveCurrFilter() {
        filterMarkers();
    }

    @Override
    public void onClose() {
    }

    /**
     * Flashes the background from its solid colour to toColor and back, 300 ms each way through
     * one reversed repeat, with ArgbEvaluator blending the colour channels.
     */
    private void startColorAnimation (View view, int toColor) {
        ObjectAnimator an = ObjectAnimator.ofInt(view, "backgroundColor", view.getSolidColor(), toColor);
        an.setDuration(300);
        an.setEvaluator(new ArgbEvaluator());
        an.setRepeatCount(1);
        an.setRepeatMode(ValueAnimator.REVERSE);
        an.start();
    }

    /**
     * Marks the location as zoomed before any check, so even without permission later onMapReady
     * calls take the saved-camera path. The fused provider's last location, when there is one,
     * centres the camera at DEFAULT_ZOOM.
     */
    private void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */

        systemContext.setLocationZoomed(true);

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (getActivity() == null)
            return;

        Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();

        locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
            @Override
            public void onComplete( @NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    // Set the map's camera position to the current location of the device.
                    mLastKnownLocation = task.getResult();

                    // Permission is checked again inside the callback before the location layer is
                    // enabled.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    map.setMyLocationEnabled(true);

                    if (mLastKnownLocation != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                    }
                }
            }
        });
    }

    /**
     * Reads terminals from SystemContext rather than from the DBHelper. With no filter flag set
     * and an empty active filter list a filtered refill runs; otherwise restoreMap rebuilds from
     * the bShowed flags.
     */
    private void loadDataFromDB() {
        terminals = systemContext.getTerminals();

        if (terminals != null) {
            terminals.size();
        }

        if (terminals != null && terminals.size() > 0) {
            if (!systemContext.bOpenMap && !systemContext.bBuyMap && !systemContext.bSellMap
                    && systemContext.getCurrFilterActiveList().size() <= 0) {
                updateMap(terminals);
            }
            else {
                restoreMap(terminals);
            }
        }
    }

    /**
     * The list is ignored; SystemContext's terminals are refilled with filtering forced.
     */
    private void updateMap(List<Terminal> lst) {
        refillMap(true);
    }

    /**
     * With markers already in the manager's item collection it refills; otherwise it clears the
     * cluster maps, the map and the items, re-adds terminals whose bShowed is still true,
     * re-applies the camera and reclusters. The plain-marker maps are not cleared here.
     */
    private void restoreMap(List<Terminal> lst) {
        if (mClusterManager != null) {
            if (mClusterManager.getMarkerCollection().getMarkers().size() > 0) {
                updateMap(lst);
            }
            else {
                mTerminalClusterDictionary.clear();
                mClusterTerminalDictionary.clear();
                map.clear();
                mClusterManager.clearItems();

                // restore only the terminals that were shown before
                for (Terminal term : lst) {
                    if (term.bShowed)
                        doAddCircleToMap(term);
                }

                CameraPosition cameraPosition = map.getCameraPosition();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                mClusterManager.cluster();
            }
        }
    }

    /**
     * Moves to pos, or to the edited terminal when pos is null. Without bRestore the zoom rises by
     * 3, capped at the maximum: current 12 with maximum 21 gives 15, current 19 gives 21. With
     * bRestore the zoom saved by showInfoEx is used.
     */
    private void zoomToLocation(LatLng pos, boolean bRestore) {
        Terminal editedTerminal = systemContext.getEditedTerminal();

        if (pos == null) {
            if (editedTerminal == null && bRestore)
                return;

            pos = new LatLng(editedTerminal.lat, editedTerminal.lng);
        }
        else if (systemContext.getCameraPosition() != null) {
            systemContext.getCameraPosition();
        }

        float zoom = map.getMaxZoomLevel();
        float currentZoom = map.getCameraPosition().zoom;

        if (!bRestore) {
            // zoom in by 3 levels, but not past the maximum
            float nextZoom = 3.0f + currentZoom;

            if (nextZoom < zoom)
                zoom = nextZoom;
        }
        else
            zoom = systemContext.getZoom();

        // Jumps first, then animates to the same target, which is also stored in SystemContext.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));

        CameraPosition position = new CameraPosition.Builder().target(pos).zoom(zoom).build();
        systemContext.setCameraPosition(position);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    @Override
    public RelativeLayout getMainLayout() {
        return main;
    }

    @Override
    public View getMain() {
        return mRoot;
    }

    /**
     * Info window for a clicked cluster, filled from its first terminal. The view is inflated once
     * at construction, which needs an attached activity, and reused; because getInfoWindow returns
     * a view, getInfoContents is not consulted.
     */
    public class ParkmapsInfoWindowForClusters implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView = getActivity().getLayoutInflater().inflate(R.layout.parkmaps_info_window, null);

        Terminal term;
        View root;

        ParkmapsInfoWindowForClusters() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            term = mClusterTerminalDictionary.get(clickedCluster.getItems().toArray()[0]);

            myContentsView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            TextView lbl = (TextView)myContentsView.findViewById(R.id.infoWindowLbl);
            // A null name falls back to the unnamed label.
            lbl.setText((term.name != null) ? term.name : getResources().getString(R.string.terminal_unnamed));

            lbl = (TextView)myContentsView.findViewById(R.id.infoWindowTimeLbl);
            lbl.setText(term.getWorkTimeToday(getResources()));

            return myContentsView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Info window for single terminals: the saved clickedClusterItem is tried first, then the
     * marker's plain-mode entry; with neither, the reused view keeps its previous text.
     */
    class ParkmapsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        View root;
        Terminal term;
        private final View myContentsView = getActivity().getLayoutInflater().inflate(R.layout.parkmaps_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // When detached, getResources cannot be used, so the view is returned as it is.
            if (!isAdded())
                return myContentsView;

            term = mClusterTerminalDictionary.get(clickedClusterItem);

            if (term != null)
                init(term);
            else {
                term = mMarkerTerminalDictionary.get(marker);

                if (term != null)
                    init(term);
            }

            return myContentsView;
        }

        private void init(@NonNull Terminal term) {
            myContentsView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            TextView lbl = (TextView) myContentsView.findViewById(R.id.infoWindowLbl);
            // Both empty and null names fall back to the unnamed label.
            lbl.setText(!TextUtils.isEmpty(term.name) ? (term.name) : getResources().getString(R.string.terminal_unnamed));

            lbl = (TextView) myContentsView.findViewById(R.id.infoWindowTimeLbl);
            lbl.setText(term.getWorkTimeToday(getResources()));
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
