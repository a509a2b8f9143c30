/*
 * Shows the details of the terminal held by SystemContext.getEditedTerminal(): fee, limits, kind,
 * id, operation type, coin list and working hours, plus a small non-interactive map with a marker.
 * onCreate fetches the analytics tracker, onCreateView fills the views, wires the expand/collapse
 * toggles, the web-link button and a navigation-app chooser, and then asks for the map
 * asynchronously. onMapReady places the marker and wires the working-hours toggle. Each toggle
 * stores its expanded state as a Boolean tag on its layout. onDestroyView removes the nested map
 * fragment again.
 */
package Fragments;

import Classes.SystemContext;

import Model.Currency;
import Model.Terminal;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garranor.BitmapApplication;
import com.garranor.MainActivity;
import com.garranor.R;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataItemFragment extends Fragment implements OnMapReadyCallback {

    ShareDialog shareDialog;
    private CallbackManager callbackManager;

    /**
     * Read once in onCreateView and used later by click listeners and onMapReady; when it is null,
     * onCreateView returns before getMapAsync, so onMapReady never runs for a null terminal.
     */
    Terminal terminal;
    /**
     * Hours text view shared by onCreateView, which shows today's hours, and the toggle in
     * onMapReady, which swaps in the week's hours.
     */
    TextView infoMode;
    TextView feeText;
    TextView limText;
    /**
     * Root view kept so the listeners and onMapReady can look up views after onCreateView has
     * returned.
     */
    View mRoot;
    SystemContext systemContext;
    /**
     * Set in onCreate and used by sendScreenActionToCategory, so analytics events depend on
     * onCreate having run before any click.
     */
    public FirebaseAnalytics mTracker;

    public DataItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a BitmapApplication; any other
        // application class makes this throw.
        mTracker = ((BitmapApplication) getActivity().getApplication()).getDefaultTracker();
    }

    // Before API 21 the map fragment lives in the activity's fragment manager
    private MapFragment getMapFragment() {
        FragmentManager fm = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }
        // Returns null when no fragment with this id is registered in the chosen manager.
        return (MapFragment) fm.findFragmentById(R.id.itemInfoMapFragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapFragment f = getMapFragment();
        // Removal happens only when the map fragment is found, still resumed and a fragment
        // manager is available; it goes through getFragmentManager() even on API 21+, where the
        // lookup itself used the child manager.
        if (f != null && f.isResumed() && getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(f)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Инфлейт разметки для фрагмента
        mRoot = inflater.inflate(R.layout.fragment_data_item, container, false);

        systemContext = SystemContext.getInstance();
        terminal = systemContext.getEditedTerminal();

        feeText = ((TextView) mRoot.findViewById(R.id.itemInfoFee));

        // With no terminal the layout keeps its default texts, no listeners are attached and no
        // map is requested.
        if (terminal == null)
            return mRoot;

        // A null or empty fee is shown as an empty string rather than passed to setText as null.
        feeText.setText(!TextUtils.isEmpty(terminal.fee) ? terminal.fee : "");
        final RelativeLayout feeLayout = (RelativeLayout) mRoot.findViewById(R.id.feeLayout);
        // Show the expand button only while the text is ellipsized
        feeText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener stays registered, so it reruns on every layout pass and the
                        // button follows the text after each expand or collapse; a zero ellipsis
                        // count on the last line means the whole text fits.
                        Layout l = feeText.getLayout();
                        if (l != null) {
                            int lines = feeText.getLayout().getLineCount();
                            if (lines > 0)
                                if (l.getEllipsisCount(lines - 1) == 0) {
                                    ImageButton btn = (ImageButton) mRoot.findViewById(R.id.feeButton);
                                    btn.setVisibility(View.INVISIBLE);
                                } else
                                    ((ImageButton) mRoot.findViewById(R.id.feeButton)).setVisibility(View.VISIBLE);
                        }
                    }
                });

        ImageButton feeButton = (ImageButton) mRoot.findViewById(R.id.feeButton);
        // Initial guess before the first layout: empty fees and fees under 15 characters hide the
        // button, e.g. a four-character fee; the layout listener can still show it again if the
        // text turns out to be ellipsized.
        if (TextUtils.isEmpty(terminal.fee) || (terminal.fee != null && terminal.fee.length() < 15))
            feeButton.setVisibility(View.INVISIBLE);

        View.OnClickListener feeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag set at the end of setup; the listener relies on that tag never
                // being null.
                boolean expanded = (boolean) feeLayout.getTag();
                if (!expanded) {
                    // Expanding lets the text wrap over several lines and plays the text
                    // animation; collapsing returns to one ellipsized line.
                    feeText.setSingleLine(false);

                    feeText.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.text_anim));
                    feeLayout.setTag(true);
                } else {
                    feeText.setSingleLine(true);
                    feeLayout.setTag(false);
                }
            }
        };

        // The tag is initialised before the listeners are attached because onClick casts it to
        // boolean, and a null tag would fail there.
        feeLayout.setTag(false);
        feeLayout.setOnClickListener(feeClickListener);
        feeButton.setOnClickListener(feeClickListener);

        ((TextView) mRoot.findViewById(R.id.itemInfoKind)).setText(terminal.kind);

        // The limits row repeats the fee row's pattern: the same layout listener, the same
        // 15-character initial check and the same tag-based toggle.
        limText = ((TextView) mRoot.findViewById(R.id.itemInfoLimits));
        limText.setText(terminal.limits);

        final RelativeLayout limitsLayout = (RelativeLayout) mRoot.findViewById(R.id.limitsLayout);
        limText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Layout l = limText.getLayout();
                        if (l != null) {
                            int lines = limText.getLayout().getLineCount();
                            if (lines > 0)
                                if (l.getEllipsisCount(lines - 1) == 0) {
                                    ImageButton btn = (ImageButton) mRoot.findViewById(R.id.limitsButton);
                                    btn.setVisibility(View.INVISIBLE);
                                } else
                                    ((ImageButton) mRoot.findViewById(R.id.limitsButton)).setVisibility(View.VISIBLE);
                        }
                    }
                });

        ImageButton limitsButton = (ImageButton) mRoot.findViewById(R.id.limitsButton);
        if (TextUtils.isEmpty(terminal.limits) || (terminal.limits != null && terminal.limits.length() < 15))
            limitsButton.setVisibility(View.INVISIBLE);

        View.OnClickListener limitsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean expanded = (boolean) limitsLayout.getTag();
                if (!expanded) {
                    limText.setSingleLine(false);
                    limText.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.text_anim));
                    limitsLayout.setTag(true);
                } else {
                    limText.setSingleLine(true);
                    limitsLayout.setTag(false);
                }
            }
        };

        // As with the fee row, the tag must exist before either listener can fire.
        limitsLayout.setTag(false);
        limitsLayout.setOnClickListener(limitsClickListener);
        limitsButton.setOnClickListener(limitsClickListener);

        ((TextView) mRoot.findViewById(R.id.itemInfoId)).setText(Integer.toString(terminal.id));

        TextView operationText = (TextView) mRoot.findViewById(R.id.itemInfoOperation);
        // Only the exact string "0" selects the buy-only label; any other value selects the
        // buy-and-sell label.
        operationText.setText(terminal.is_twoway.compareTo("0") == 0 ? getResources().getString(R.string.terminal_buy) : getResources().getString(R.string.terminal_buy_sell));

        TextView coinName = ((TextView) mRoot.findViewById(R.id.coinNameValue));
        // Names are joined with ", " and no separator after the last one, e.g. three currencies A,
        // B and C give "A, B, C".
        String listCoins = "";
        if (terminal.getCurrencies() != null && terminal.getCurrencies().size() > 0) {
            for (int i = 0; i < terminal.getCurrencies().size(); i++) {
                Currency currency = terminal.getCurrencies().get(i);
                if (i != terminal.getCurrencies().size() - 1)
                    listCoins += currency.name + ", ";
                else
                    listCoins += currency.name;
            }
            coinName.setText(listCoins);
        } else {
            // A null or empty currency list hides both the coin label and its container instead of
            // showing an empty value.
            mRoot.findViewById(R.id.frameLayout22).setVisibility(View.GONE);
            mRoot.findViewById(R.id.coinName).setVisibility(View.GONE);
        }
        infoMode = (TextView) mRoot.findViewById(R.id.itemInfoMode);
        // Single-line mode keeps today's hours on one line until the toggle in onMapReady expands
        // it.
        infoMode.setText(terminal.getWorkTimeToday(getResources()));
        infoMode.setSingleLine(true);

        Button button = (Button) mRoot.findViewById(R.id.runUrlBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = terminal.url.trim();
                if (!url.contains("http"))
                    url = "http://" + url;

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        // The button is hidden for an empty URL, so its click handler only runs when a URL is
        // present.
        button.setVisibility(!TextUtils.isEmpty(terminal.url) ? View.VISIBLE : View.GONE);

        button = (Button) mRoot.findViewById(R.id.runNavBtn);
        button.setOnClickListener(new View.OnClickListener() {
            // Logs the action under the "Terminal View" category through the fragment's tracker.
            protected void sendScreenItemOpen(String action) {

                sendScreenActionToCategory(action, "Terminal View");
            }

            @Override
            public void onClick(View v) {
                try {
                    // The event is logged before the permission check, so it is also recorded when
                    // the click ends in a permission request.
                    sendScreenItemOpen("Run navigator");

                    // Without the permission the click only asks for it and
                    // returns; navigation starts on a later tap once it is granted.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.LOCATION_PERMISSION);
                        return;
                    }

                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    Location location = null;
                    if (locationManager != null) {
                        // The network provider is tried first and GPS only as a fallback; location
                        // stays null if neither has a cached fix.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location == null)
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    Intent wazeIntent = null;
                    Intent gmmIntentD = null;
                    Intent uberIntent = null;
                    List<Intent> navigatorIntents = new ArrayList<Intent>();
                    // Each installed app contributes one intent, added in the order com.waze,
                    // Google Maps, com.ubercab; Locale.US keeps the decimal point in the
                    // coordinates whatever the device locale.
                    if (SystemContext.isPackageInstalled(getActivity(), "com.waze")) {
                        String wazeUri = String.format(Locale.US, "waze://?ll=%.8f,%.8f&navigate=yes",
                                terminal.lat, terminal.lng);
                        wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUri));
                        wazeIntent.setPackage("com.waze");
                        navigatorIntents.add(wazeIntent);
                    }
                    if (SystemContext.isPackageInstalled(getActivity(), "com.google.android.apps.maps")) {
                        String mapsUri = String.format(Locale.US, "google.navigation:q=%.8f,%.8f",
                                terminal.lat, terminal.lng);
                        gmmIntentD = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUri));
                        gmmIntentD.setPackage("com.google.android.apps.maps");
                        navigatorIntents.add(gmmIntentD);
                    }
                    if (SystemContext.isPackageInstalled(getActivity(), "com.ubercab")) {
                        // Pickup is the device's last known location, or 0,0 when none was found;
                        // dropoff is the terminal.
                        String uberUri = String.format(Locale.US, "uber://?action=setPickup&pickup[latitude]=%.8f&pickup[longitude]=%.8f&dropoff[latitude]=%.8f&dropoff[longitude]=%.8f",
                                location != null ? location.getLatitude() : 0, location != null ? location.getLongitude() : 0, terminal.lat, terminal.lng);
                        uberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uberUri));
                        uberIntent.setPackage("com.ubercab");
                        navigatorIntents.add(uberIntent);
                    }
                    // Returning here when no app is installed also keeps the size-1 array below
                    // from getting a negative length.
                    if (navigatorIntents.size() == 0) {
                        Toast.makeText(getActivity(), "You not have installed navigation app", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Main chooser target priority is Google Maps, then com.waze, then
                    // com.ubercab; e.g. with only com.waze and com.ubercab installed, com.waze is
                    // the main target and com.ubercab the single extra.
                    Intent firstIntent = uberIntent;
                    Intent intent = null;
                    if (gmmIntentD != null) {
                        firstIntent = gmmIntentD;
                        intent = Intent.createChooser(firstIntent, "Select the navigator");
                    } else if (wazeIntent != null) {
                        firstIntent = wazeIntent;
                        intent = Intent.createChooser(firstIntent, "Select the navigator");
                    } else
                        intent = Intent.createChooser(firstIntent, "Select the navigator");

                    // The remaining apps are offered next to the chooser's main target
                    Intent[] intentarr = new Intent[navigatorIntents.size() - 1];
                    int count = 0;
                    for (int i = 0; i < navigatorIntents.size(); i++) {
                        // Reference comparison is enough because firstIntent is one of the same
                        // objects added to navigatorIntents. Exactly one element is skipped, which fills
                        // the size-1 array exactly; with a single app the array is empty.
                        if (firstIntent != navigatorIntents.get(i)) {
                            intentarr[count++] = navigatorIntents.get(i);
                        }
                    }
                    // EXTRA_INITIAL_INTENTS makes the chooser list the other installed apps next
                    // to its main target.
                    intent.putExtra(
                            android.content.Intent.EXTRA_INITIAL_INTENTS,
                            intentarr);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }

        });

        Button btnLike = (Button) mRoot.findViewById(R.id.likeToFacebook);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
        btnLike.setVisibility(View.GONE);

        // The map is requested last, after terminal and mRoot are set, because onMapReady reads
        // both.
        getMapFragment().getMapAsync(this);

        return mRoot;
    }

    /**
     * Sends a SELECT_CONTENT event carrying the category as ITEM_CATEGORY and the action under the
     * "select_content" key.
     */
    private void sendScreenActionToCategory(String action, String category) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString("select_content", action);
        mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The marker uses the shape mipmap as its icon, the camera centres on the terminal at zoom
        // 15, and with gestures and the toolbar off the map acts as a fixed preview.
        if (map != null) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getActivity()
                            .getResources(), R.mipmap.shape));

            LatLng marker = new LatLng(terminal.lat, terminal.lng);
            map.addMarker(new MarkerOptions().position(marker).icon(bitmap));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(terminal.lat, terminal.lng), 15));
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

        }

        // This wiring sits in onMapReady, so the hours toggle only becomes active once the map
        // callback has arrived.
        final RelativeLayout btn = (RelativeLayout) mRoot.findViewById(R.id.modeLayout);
        final ImageButton imgButton = (ImageButton) mRoot.findViewById(R.id.itemInfoModeBtn);
        // The toggle between today's and the week's hours is wired only when
        // hasWorkingHours() returns true; otherwise the mode button is hidden.
        if (!terminal.hasWorkingHours()) {
            imgButton.setVisibility(View.INVISIBLE);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding replaces today's text with the whole week's hours over several
                    // lines; collapsing restores today's single line, so the text itself changes,
                    // not just its wrapping.
                    boolean expanded = (boolean) btn.getTag();
                    if (!expanded) {
                        infoMode.setSingleLine(false);
                        infoMode.setText(terminal.getWorkTimeInWeek(getResources()));
                        infoMode.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.anim.text_anim));
                        btn.setTag(true);
                    } else {
                        infoMode.setSingleLine(true);
                        infoMode.setText(terminal.getWorkTimeToday(getResources()));
                        btn.setTag(false);
                    }
                }
            };

            // Set before the listeners are attached because onClick unboxes this tag.
            btn.setTag(false);
            btn.setOnClickListener(listener);
            imgButton.setOnClickListener(listener);
        }
    }

    /**
     * Only calls the superclass; no attach-time state is kept, and the activity is reached through
     * getActivity() instead.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
