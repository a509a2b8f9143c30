// Stand-in for Google Play services maps: a map without tiles. Its view (a FrameLayout that
// MapFragment shows) holds each marker as an ImageView of its icon, tagged with its Marker, with
// the icon's bottom centre on the marker's projected point. A tap on a marker goes to the
// OnMarkerClickListener and, unless that consumes it, opens the InfoWindowAdapter's view above
// the marker; a tap on that view goes to the OnInfoWindowClickListener, a tap on the map closes
// it. Camera changes apply at once (also animateCamera) and, like a change of the view's size,
// end in one OnCameraIdleListener call posted to the main looper. Circles are not drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private final Runnable idle = () -> {
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    };
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean myLocationEnabled;
    /** The open info window and the marker view it belongs to. */
    private View infoWindow;
    private View infoAnchor;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                super.onSizeChanged(w, h, oldW, oldH);
                cameraChanged();
            }
        };
        view.setOnClickListener(v -> hideInfoWindow());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 here; the library's maximum varies with the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        camera = new CameraPosition.Builder().target(next.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom))).build();
        cameraChanged();
    }

    /** Moves at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * No permission check here; the library throws SecurityException when location permission is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The device's newest known fix while my-location is on, else null. */
    public Location getMyLocation() {
        return myLocationEnabled
                ? LocationServices.getFusedLocationProviderClient(view.getContext()).getLastLocation().getResult()
                : null;
    }

    public Marker addMarker(MarkerOptions options) {
        BitmapDescriptor icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        ImageView markerView = new ImageView(view.getContext());
        markerView.setImageBitmap(icon.getBitmap());
        markerView.setContentDescription(options.getTitle());
        Marker marker = new Marker(options.getPosition()) {
            @Override
            public void setPosition(LatLng position) {
                super.setPosition(position);
                Projection projection = getProjection();
                place(markerView, projection);
                if (infoAnchor == markerView)
                    place(infoWindow, projection);
            }

            @Override
            public void remove() {
                if (infoAnchor == markerView)
                    hideInfoWindow();
                view.removeView(markerView);
            }
        };
        markerView.setTag(marker);
        markerView.setOnClickListener(v -> onMarkerTap(markerView));
        view.addView(markerView, wrapContent());
        place(markerView, getProjection());
        return marker;
    }

    /**
     * The options are ignored and nothing is kept.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public void clear() {
        hideInfoWindow();
        view.removeAllViews();
    }

    private void onMarkerTap(View markerView) {
        Marker marker = (Marker) markerView.getTag();
        hideInfoWindow();
        // When the tap isn't consumed, the library also centres the camera on the marker; here the
        // camera stays put.
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        // With no adapter the library shows a default window of the marker's title and snippet;
        // here none opens.
        if (infoWindowAdapter == null || markerView.getParent() == null)
            return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        // The library frames getInfoContents' view in its default window; here it is shown
        // unframed.
        if (window == null)
            window = infoWindowAdapter.getInfoContents(marker);
        if (window == null)
            return;
        if (window.getParent() != null)
            ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null)
                infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoWindow = window;
        infoAnchor = markerView;
        // The library draws an info window as a static image; here it is a live view, so its child
        // views can take taps.
        view.addView(window, wrapContent());
        place(window, getProjection());
    }

    private void hideInfoWindow() {
        if (infoWindow != null)
            view.removeView(infoWindow);
        infoWindow = null;
        infoAnchor = null;
    }

    private void cameraChanged() {
        Projection projection = getProjection();
        for (int i = 0; i < view.getChildCount(); i++)
            place(view.getChildAt(i), projection);
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** Puts a marker view's bottom centre on its point, or the info window's on its marker's top. */
    private void place(View child, Projection projection) {
        View markerView = child == infoWindow ? infoAnchor : child;
        Point point = projection.toScreenLocation(((Marker) markerView.getTag()).getPosition());
        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        child.setTranslationX(point.x - child.getMeasuredWidth() / 2f);
        child.setTranslationY(point.y - child.getMeasuredHeight()
                - (child == infoWindow ? markerView.getMeasuredHeight() : 0));
    }

    private static FrameLayout.LayoutParams wrapContent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
