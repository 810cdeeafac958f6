/*
 * Displays the active expedition on a Google map, with stop markers, route polylines between
 * stops, and a bus marker that follows the device location. Three readiness flags are set by
 * separate callbacks: the view being created, the map being ready and the map having loaded. Each
 * of those callbacks calls onComponentEvent, so the subclass hook and the first expedition draw
 * run once the last flag arrives. After that, state, location and current-stop LiveData from the
 * shared MainViewModel drive redraws, camera moves and segment recolouring. The map mode stored in
 * the view model decides both which mode buttons show and how updateMap positions the camera.
 */
package mobi.almerex.driver.ui.main;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.LineString;
import com.github.filosganga.geogson.model.Point;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.almerex.driver.R;
import mobi.almerex.driver.model.Expedition;
import mobi.almerex.driver.model.ExpeditionStatus;
import mobi.almerex.driver.model.ExpeditionStop;
import mobi.almerex.driver.ui.scanner.OrientationCaptureActivity;
import mobi.almerex.driver.ui.view.BoDMapView;
import mobi.almerex.driver.util.LatLngInterpolator;
import mobi.almerex.driver.util.Utils;
import mobi.almerex.driver.util.UtilsUI;

public abstract class FragmentMapBase extends Fragment implements OnMapReadyCallback {
    private static final String TAG = FragmentMapBase.class.getSimpleName();

    /**
     * Colour for segments leading into stops already passed; currentColor marks the segment
     * leading into the current stop. Both are resolved in onCreateView.
     */
    private int passedColor;
    private int currentColor;

    protected MainViewModel mainViewModel;
    protected Location lastLocation;

    protected GoogleMap mMap;
    protected Marker busMarker;

    /**
     * Recomputed from the expedition's stops on every RouteOverview camera update.
     */
    private LatLngBounds expeditionBounds;
    /**
     * The expedition handled by the last onExpeditionUpdate, compared with the incoming one to
     * decide whether the route must be redrawn.
     */
    private Expedition drawnExpedition;
    /**
     * Keyed by stop id. An empty map means no route is drawn: drawExpedition only draws into an
     * empty map, and stop changes are ignored while it is empty.
     */
    private Map<Long, MapElement> stopId2mapElement;
    private BoDMapView bodMapView;

    /**
     * Set by the map-loaded callback, onViewCreated and onMapReady respectively; isReady needs all
     * three.
     */
    private boolean mapLoaded;
    private boolean fragmentCreated;
    private boolean mapReady;

    /**
     * Zero means unset and is replaced by the resource default in onCreateView, so passing zero to
     * the setter also yields the default.
     */
    private int defaultMapPadding;

    private int topPadding;

    public void setDefaultMapPadding(int defaultMapPadding) {
        this.defaultMapPadding = defaultMapPadding;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh map per view; markers from an earlier view are not carried over.
        stopId2mapElement = new HashMap<>();

        passedColor = ContextCompat.getColor(getActivity(), R.color.passed_stop);
        currentColor = ContextCompat.getColor(getActivity(), R.color.current_segment);

        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        // Each new view starts in RouteOverview, overwriting whatever mode the view model held.
        mainViewModel.setMapMode(MapMode.RouteOverview);

        // The top padding falls back to the same default resource as the sides and bottom.
        if(defaultMapPadding==0) defaultMapPadding = getResources().getInteger(R.integer.map_padding_default);
        if(topPadding==0) topPadding = getResources().getInteger(R.integer.map_padding_default);

        // The observers are bound to this fragment's view. They stay live while the fragment is
        // hidden, which is why each handler checks isReady() first.
        setupObservers();

        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bodMapView = view.findViewById(R.id.map);
        // The camera is repositioned with the last known fix straight away, rather than waiting
        // for the next location update.
        bodMapView.setOnCompassClickListener(v -> {
            applyMapMode(MapMode.Compass);
            updateMap(lastLocation);
        });

        bodMapView.setOnRouteOverviewClickListener(v ->  {
            applyMapMode(MapMode.RouteOverview);
            updateMap(lastLocation);
        });

        bodMapView.setOnQRClickListener(v ->  {
            // The scanner only starts once an expedition is loaded; the scan result is delivered
            // to the hosting activity, not to this fragment.
            if(mainViewModel.expedition.getValue() != null) {
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setCaptureActivity(OrientationCaptureActivity.class);
                integrator.setPrompt(getResources().getString(R.string.scan_reservation_qr));
                integrator.setOrientationLocked(false);
                integrator.addExtra("SCAN_MODE", "QR_CODE_MODE");
                integrator.initiateScan();
            }else {
                Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
            }
        });

        MapView mapView = bodMapView.getMapView();

        // MapView needs its lifecycle calls passed on by hand, here and in onResume, onPause,
        // onDestroyView and onLowMemory. onCreate has to come before getMapAsync, or the map never
        // initialises.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);

        // Marked last, after the map has been requested; if the map callbacks already fired, this
        // call completes readiness.
        fragmentCreated = true;
        onComponentEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        bodMapView.getMapView().onResume();
        // Re-applies the stored mode so the buttons match it after returning to the screen.
        applyMapMode(mainViewModel.getMapMode());
        updateMap(lastLocation);
    }

    @Override
    public void onPause() {
        super.onPause();
        bodMapView.getMapView().onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bodMapView.getMapView().onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Guarded because this callback can arrive when no view has been created.
        if (bodMapView != null) bodMapView.getMapView().onLowMemory();
    }

    /**
     * Overrides
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The map's own compass is turned off; the view's compass button switches to Compass mode
        // instead.
        mMap.getUiSettings().setCompassEnabled(false);

        mMap.setOnMapLoadedCallback(() -> {
            mapLoaded = true;
            onComponentEvent();
        });

        mMap.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures switch to Free. Camera moves made by updateMap report other
            // reasons and leave the mode alone.
            if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                applyMapMode(MapMode.Free);
            }
        });

        // Created once at (0,0), centred on the position, and kept hidden until an expedition
        // status calls for it.
        busMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(0,0))
                .icon(UtilsUI.getVectorialBitmapDescriptor(getActivity(), R.drawable.bus_marker))
                .anchor(0.5f, 0.5f)
        );

        busMarker.setVisible(false);

        mapReady = true;
        onComponentEvent();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show, the stored mode is applied again and the camera repositioned. On hide, the
        // camera is saved so that Free mode can restore it later.
        if (!hidden) {
            applyMapMode(mainViewModel.getMapMode());
            updateMap(lastLocation);
            updateDelay();
        }else if(isReady()){
            mainViewModel.setCameraPosition(mMap.getCameraPosition());
        }
    }

    /**
     * Observable
     */
    private void setupObservers() {
        // Bound to the view lifecycle, so every observer is dropped when the view is destroyed.
        mainViewModel.state.observe(getViewLifecycleOwner(), this::onStateChanged);
        mainViewModel.currentLocation.observe(getViewLifecycleOwner(), this::onNewLocation);
        mainViewModel.currentExpeditionStop.observe(getViewLifecycleOwner(), this::onExpeditionStopChanged);
    }

    private void onStateChanged(MainViewModel.State state) {
        // Loading and NoExpedition are ignored here, so whatever route is drawn stays on the map.
        switch (state) {
            case ExpeditionWaiting:
            case ExpeditionOngoing:
            case ExpeditionReady:
                onExpeditionUpdate();
                break;
        }
    }

    /**
     * Map functions
     */
    private void onComponentEvent() {
        if (isReady()) {
            onFragmentReady();

            if(mainViewModel.expedition.getValue() != null) onExpeditionUpdate();
        }
    }

    private void onExpeditionUpdate() {
        Expedition e = mainViewModel.expedition.getValue();
        if (!isReady() || e == null) return;

        // A redraw is needed when nothing was drawn before, when the drawn map is empty, or when
        // Utils.expeditionChanged reports a difference.
        boolean needToRedrawExpedition = drawnExpedition == null || stopId2mapElement.isEmpty() ||
                Utils.expeditionChanged(drawnExpedition, e);

        Log.d(TAG, "needToRedrawExpedition: " + needToRedrawExpedition + " | expedition status: " + e.getStatus());

        switch (e.getStatus()) {
            // While Ongoing, an unchanged route is left as drawn and only the delay is refreshed,
            // so stop highlighting done by onExpeditionStopChanged survives.
            case Ongoing:
                if (needToRedrawExpedition) {
                    eraseExpedition();
                    drawExpedition();
                    applyMapMode(MapMode.RouteOverview);
                    showBusMarker();
                    if(lastLocation != null) updateMap(lastLocation);
                }
                updateDelay();
                break;

            case Ready:
                // drawExpedition returns early on a non-empty map, so an unchanged route is not
                // drawn twice even though it is not erased first.
                if(needToRedrawExpedition) eraseExpedition();
                showBusMarker();
                drawExpedition();
                applyMapMode(MapMode.RouteOverview);
                updateMap(lastLocation);
                break;

            case Open:
            // Open and Closed clear the map and hide both mode buttons; updateDelay then shows 0
            // because the status is not Ongoing.
            case Closed:
                hideBusMarker();
                eraseExpedition();
                bodMapView.setRouteOverviewButtonVisible(false);
                bodMapView.setCompassButtonVisible(false);
                updateDelay();
                break;
        }

        // Remembered for every status, including Open and Closed, as the baseline for the next
        // comparison.
        drawnExpedition = e;
    }

    private void onNewLocation(Location location) {
        if (!isReady()) return;

        // Ignore small moves
        if (lastLocation != null) {
            // Fixes closer than 10 by Utils.distance are dropped and lastLocation is not advanced.
            // Slow drift therefore builds up until the device is 10 away from the last accepted
            // fix.
            if (Utils.distance(lastLocation, location) < 10) return;
        }

        // updateMap runs before lastLocation is replaced, so Compass mode can compute the bearing
        // from the previous fix to the new one.
        updateMap(location);
        lastLocation = location;
    }

    private void onExpeditionStopChanged(ExpeditionStop newExpeditionStop) {
        // The first stop has no previous stop, so there is no passed segment to recolour and
        // nothing happens.
        if (newExpeditionStop == null || stopId2mapElement.isEmpty() || newExpeditionStop.getPreviousStop() == null) return;

        updateMapStopElements(newExpeditionStop);
        updateDelay();
    }

    private void applyMapMode(MapMode mode) {
        // The mode is always stored; the buttons only change while the expedition is Ongoing or
        // Ready.
        mainViewModel.setMapMode(mode);

        if(mainViewModel.expedition.getValue() == null ||
                (!mainViewModel.expedition.getValue().isOngoing() && !mainViewModel.expedition.getValue().isReady())
        ) {
            return;
        }

        // Each mode shows the buttons for the other modes the driver can switch to, so Free shows
        // both.
        switch (mode) {
            case RouteOverview:
                bodMapView.setCompassButtonVisible(true);
                bodMapView.setRouteOverviewButtonVisible(false);
                break;

            case Compass:
                bodMapView.setCompassButtonVisible(false);
                bodMapView.setRouteOverviewButtonVisible(true);
                break;

            case Free:
                bodMapView.setCompassButtonVisible(true);
                bodMapView.setRouteOverviewButtonVisible(true);
                break;
        }
    }

    /**
     * The previous stop's segment becomes passedColor at z 1, and its marker gets the passed icon
     * unless it is the first or last stop. The new stop's segment becomes currentColor at z 3 and
     * is widened. Upcoming segments are drawn at z 2, so the current segment lies on top and
     * passed segments underneath wherever lines overlap.
     */
    private void updateMapStopElements(ExpeditionStop newExpeditionStop) {
        MapElement mePrevious = stopId2mapElement.get(newExpeditionStop.getPreviousStop().getId());
        if(mePrevious == null) return;

        if (mePrevious.segment != null) {
            mePrevious.segment.setColor(passedColor);
            mePrevious.segment.setZIndex(1.0f);
        }
        if (!mePrevious.startOrEnd) {
            mePrevious.stop.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_passed)));
        }

        MapElement me = stopId2mapElement.get(newExpeditionStop.getId());
        if (me.segment != null) {
            me.segment.setColor(currentColor);
            me.segment.setZIndex(3.0f);
            me.segment.setWidth((float) UtilsUI.getFloatDimen(getContext(), R.dimen.map_current_segment_width));
        }
    }

    /**
     * Works in two phases. The first frames the camera by mode and needs no location. The second,
     * only when a location is known, animates the bus marker and, in Compass mode, follows it.
     */
    private void updateMap(Location location) {
        if (!isReady() || mainViewModel.expedition.getValue() == null) return;

        CameraPosition.Builder cameraPositionBuilder;

        switch(mainViewModel.getMapMode()) {
            case RouteOverview:
                // Fits every stop on screen inside the map padding, with 20 more pixels from the
                // bounds update.
                expeditionBounds = UtilsUI.getExpeditionBounds(mainViewModel.expedition.getValue()).build();
                mMap.setPadding(defaultMapPadding, topPadding, defaultMapPadding, defaultMapPadding);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(expeditionBounds, 20));
                break;

            case Free:
                // The camera saved on hide is restored once and then cleared, so later updates in
                // Free mode leave the user's camera alone.
                if(mainViewModel.getCameraPosition() != null) {
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mainViewModel.getCameraPosition()));
                    mainViewModel.setCameraPosition(null);
                }
                break;
        }

        if (location == null) return;

        UtilsUI.animateMarkerToGB(busMarker, new LatLng(location.getLatitude(), location.getLongitude()), new LatLngInterpolator.Spherical());

        Log.d(TAG, (lastLocation != null? (lastLocation.getLatitude() + "," + lastLocation.getLongitude()):"null") + " | "
                + location.getLatitude() + "," + location.getLongitude());

        switch (mainViewModel.getMapMode()) {
            case Compass:
                cameraPositionBuilder = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(18.0f)
                        .tilt(50.0f);

                // When the fix equals lastLocation, as when called from onResume with lastLocation
                // itself, the builder's default bearing is kept.
                if(lastLocation != null && !Utils.areEqual(lastLocation, location)) {
                    double bearing = UtilsUI.getBearing(lastLocation, location);
                    cameraPositionBuilder.bearing((float) bearing);
                }

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
                break;
        }
    }

    /**
     * Does nothing while no expedition is loaded.
     */
    private void updateDelay() {
        Expedition expedition = mainViewModel.expedition.getValue();
        if (expedition == null) return;

        if(expedition.getStatus() != ExpeditionStatus.Ongoing) {
            bodMapView.setDelay(0);
        }else {
            if(expedition.getDelay() != null) bodMapView.setDelay(expedition.getDelay());
        }
    }

    /**
     * Removes the markers and polylines from the map and then empties the index, which lets
     * drawExpedition draw again.
     */
    private void eraseExpedition() {
        for (MapElement mapElement : stopId2mapElement.values()) {
            if (mapElement.segment != null) mapElement.segment.remove();
            mapElement.stop.remove();
        }
        stopId2mapElement.clear();
    }

    private void drawExpedition() {
        // Returns early when a route is already drawn, or when the state says no expedition is
        // ready yet.
        if (!stopId2mapElement.isEmpty()) return;

        switch (mainViewModel.state.getValue()) {
            case Loading:
            case NoExpedition:
            case ExpeditionWaiting:
                return;
        }

        Expedition e = mainViewModel.expedition.getValue();
        ExpeditionStop current = mainViewModel.currentExpeditionStop.getValue();

        Marker sm = null;
        MapElement endEm = null;

        for (ExpeditionStop expStop : e.getStops()) {
            int order = e.getStopOrder(expStop.getId());
            // A stop counts as passed when its order is lower than the current stop's. For stops
            // A, B and C with current B, only A is passed.
            boolean isPassedStop = current != null && e.getStopOrder(current.getId()) > order;

            sm = mMap.addMarker(new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(new LatLng(expStop.getLatitude(), expStop.getLongitude()))
            );


            if (isPassedStop) {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_passed)));
            }else if(expStop.getPassengersIn() > 0 && expStop.getPassengersOut() > 0) {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_pax_in_out)));
            }else if(expStop.getPassengersIn() > 0) {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_pax_in)));
            }else if(expStop.getPassengersOut() > 0) {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_pax_out)));
            }else {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_small)));
            }

            // Each element starts flagged as start or end; the flag is cleared below for stops
            // that have a segment. The first stop, which has none, keeps it.
            MapElement me = new MapElement(sm, null, true);
            endEm = me;
            stopId2mapElement.put(expStop.getId(), me);

            Feature segment = expStop.getSegmentFromPreviousStop();
            if (segment == null) {
                sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_start)));
            } else {
                List<LatLng> points = new ArrayList<>();

                // The segment geometry is treated as a LineString, and its points are converted to
                // map coordinates.
                for (Point point : ((LineString) segment.geometry()).points()) {
                    points.add(new LatLng(point.lat(), point.lon()));
                }

                me.segment = mMap.addPolyline(new PolylineOptions()
                        .addAll(points)
                        .color(isPassedStop ? passedColor: Color.BLACK)
                        .width((float) UtilsUI.getFloatDimen(getContext(), R.dimen.map_segment_width))
                        .zIndex(isPassedStop? 1.0f: 2.0f));

                me.startOrEnd = false;
            }
        }

        // After the loop, sm and endEm refer to the last stop. It gets the end icon and the flag,
        // so the first and last stops keep their own icons when passed.
        sm.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.stop_marker_end)));
        endEm.startOrEnd = true;

        if (current != null) {
            // Highlights the segment into the current stop, as updateMapStopElements does when the
            // stop changes.
            MapElement me = stopId2mapElement.get(current.getId());
            if(me.segment != null) {
                me.segment.setColor(currentColor);
                me.segment.setZIndex(3.0f);
                me.segment.setWidth((float) UtilsUI.getFloatDimen(getContext(), R.dimen.map_current_segment_width));
            }
        }
    }

    protected boolean isReady() {
        return fragmentCreated && mapLoaded && mapReady;
    }

    protected void hideBusMarker() {
        busMarker.setVisible(false);
    }

    protected void showBusMarker() {
        busMarker.setVisible(true);
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB bitmap, because the marker icon is
     * built from a bitmap. Bitmap.createBitmap throws if either intrinsic size is not positive.
     */
    private Bitmap getBitmap(int drawableId) {
        Resources resources = getResources();

        Drawable drawable = resources.getDrawable(drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Called by onComponentEvent once all three readiness flags are set, before the initial
     * expedition update.
     */
    protected abstract void onFragmentReady();

    /**
     * The map objects drawn for one stop. segment is null for the first stop, and startOrEnd marks
     * the first and last stops, whose icons are never swapped to passed.
     */
    class MapElement {
        private Marker stop;
        private Polyline segment;
        private boolean startOrEnd;

        public MapElement(Marker stop, Polyline segment, boolean startOrEnd) {
            this.stop = stop;
            this.segment = segment;
            this.startOrEnd = startOrEnd;
        }
    }
}
