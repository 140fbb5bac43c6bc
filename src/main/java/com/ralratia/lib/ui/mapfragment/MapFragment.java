/*
 * Hosts a Google MapView inside a sliding overlay panel and acts as the view that MapViewPresenter
 * drives: the presenter asks it to draw a route polyline, start and end markers and vehicle
 * markers, move or fit the camera, and show error, permission and wait dialogs. Most drawing calls
 * do nothing until isMapReady holds, which needs the GoogleMap from onMapReady, a resumed
 * fragment, a laid-out map frame and a layout pass since the last pause. The presenter's
 * onMapReady is triggered either from onMapReady, when the fragment is already resumed, or from
 * the first layout change after that. Camera animations are serialised through the cameraIsMoving
 * flag, and the last route update is kept so it can be replayed whenever the map padding changes.
 * When the camera settles, its centre and visible span are pushed back to the presenter as
 * MapParameters.
 */
package com.ralratia.lib.ui.mapfragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.ralratia.lib.R;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.core.model.VehicleMarker;
import com.ralratia.lib.ui.FragmentInterface;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.mapfragment.slidingPanel.SlideOverlayPanel;
import com.ralratia.lib.ui.util.DrawableUtils;
import com.ralratia.lib.ui.util.ToastUtil;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class MapFragment extends RalraTiaFragment<MapViewModel> implements MapViewContract.View, OnMapReadyCallback,
        FragmentInterface {

    // Constants
    private static final double MIN_ICON_WIDTH = 30;
    /**
     * Together with MIN_ICON_WIDTH, bounds the width that getIconWidth returns for vehicle
     * bitmaps, whatever the zoom or screen size.
     */
    private static final double MAX_ICON_WIDTH = 70;
    /**
     * Padding passed to newLatLngBounds so fitted points are not drawn on the frame's edge.
     */
    private static final int BOUNDS_PADDING = 50;

    /**
     * Reference zoom: at this zoom the zoom ratio is 1 and vehicle icons get defaultIconWidth
     * before clamping.
     */
    public static final float DEFAULT_ZOOM = 16;
    /**
     * Upper zoom limit applied after fitting a route, so that two very close points don't zoom the
     * map in too far.
     */
    public static final float DEFAULT_ZOOM_CLOSE = 20;
    private static final float DEFAULT_ZOOM_WIDE = 1;

    /**
     * Used for the left slot of both padding layouts and for the right slot of the normal layout.
     */
    private static final int MAP_PADDING_LEFT = 50;

    // Placeholder to determine appropriate map icon sizes
    private double defaultIconWidth = 40;

    // Views
    private FrameLayout mapFrameLayout;
    private LinearLayout crosshairLayout;
    private SearchOverlay searchOverlay;
    private SlideOverlayPanel slideOverlayPanel;
    private ActionButtonOverlay actionButtonOverlay;
    private MapView mapView;
    private GoogleMap map;
    private Button primaryButton;
    private ImageButton locationButton;
    private Button secondaryButton;
    private AlertDialog permissionDialog;
    private Polyline polyline;
    private Marker startMarker;
    private Marker endMarker;
    private ImageView drawerIndicator;
    private View buttonConstraint;

    /**
     * True while an animation started by animateCamera is in flight; any further animateCamera
     * call is dropped until it finishes or is cancelled.
     */
    private boolean cameraIsMoving;
    /**
     * Last camera update built by resizeMap; the padding setters replay it when the padding
     * changes, so the route stays framed inside the new visible area.
     */
    private CameraUpdate cameraUpdate;
    /**
     * Bounds last fitted by resizeMap, used to skip re-animating to the same route. It is cleared
     * on resume, on child resize and when a single point is shown, so the next fit always
     * animates.
     */
    private LatLngBounds cameraBounds;
    // Last applied padding; the camera is only re-animated when it changes
    private int[] mapPadding;

    private IndeterminateBlockingDialog addressReferenceDialog;
    /**
     * The two corners from getDefaultBounds, used to frame the camera when neither a current
     * location nor stored map parameters exist.
     */
    private List<LatLng> defaultPosition;

    // Presenter
    private MapViewContract.Presenter presenter;

    /**
     * layoutDone starts true and is set false in onPause and true again on each layout change.
     * firstLayout stays true until the presenter has been notified with the map fully ready.
     * mapReadyCalled records that onMapReady has run.
     */
    private boolean layoutDone = true;
    private boolean firstLayout = true;
    private boolean mapReadyCalled = false;
    private int iconWidth;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.MAP_FRAGMENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default bounds are read once here. The presenter is built with the view model and
        // managers taken from the application, so it must exist before any view or map callback
        // calls into it.
        defaultPosition = getDefaultBounds(getContext());
        addressReferenceDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_address_completion);
        presenter = new MapViewPresenter(this, getModel(), getRalraTiaApplication().getDirectionsManager(),
                getAddressClient(), getBookingManager(), getRalraTiaApplication().getVehicleLocationManager(),
                getRalraTiaApplication().getServerMessageManager(), getRalraTiaApplication().getFleetManager(),
                getRalraTiaApplication().getLocationManager(getActivity()), getRalraTiaApplication().getApplicationState(),
                getRalraTiaApplication().getProblemReporter());
    }

    /**
     * Expects the resource array in the order south latitude, north latitude, east longitude, west
     * longitude, and returns the south-west corner then the north-east one. Fewer than four
     * entries throws ArrayIndexOutOfBoundsException, and a non-numeric entry throws
     * NumberFormatException. The returned list is fixed-size.
     */
    public static List<LatLng> getDefaultBounds(Context context) {
        String[] bounds = context.getResources().getStringArray(R.array.default_map_bounds);
        Double latSouth = Double.parseDouble(bounds[0]);
        Double latNorth = Double.parseDouble(bounds[1]);
        Double longEast = Double.parseDouble(bounds[2]);
        Double longWest = Double.parseDouble(bounds[3]);
        List<LatLng> list = Arrays.asList(new LatLng(latSouth, longWest),
                new LatLng(latNorth, longEast));
        return list;
    }

    public static LatLng getDefaultBoundCentre(Context context) {
        // Centre of the default bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The centre is taken from LatLngBounds built over both corners, not from a plain average
        // of the raw numbers.
        for (LatLng latLngInBounds : getDefaultBounds(context)) {
            builder.include(latLngInBounds);
        }

        LatLng centreLatLng = builder.build().getCenter();
        return centreLatLng;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        checkModel();

        final View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Getting the fragments
        slideOverlayPanel = rootView.findViewById(R.id.sliding_layout);
        // The panel is given this fragment as its parent before its children are looked up, and
        // all later views are found inside it.
        slideOverlayPanel.setParent(this);
        mapFrameLayout = slideOverlayPanel.findViewById(R.id.map_frame_layout);
        crosshairLayout = slideOverlayPanel.findViewById(R.id.map_crosshair_layout);
        searchOverlay = getSearchOverlay();
        actionButtonOverlay = slideOverlayPanel.findViewById(R.id.layout_map_buttons);

        // Listeners are cleared before they are re-added, so recreating the view does not register
        // the overlays twice.
        clearLifecycleListeners();
        addLifecycleListener(slideOverlayPanel);
        addLifecycleListener(searchOverlay);
        addLifecycleListener(actionButtonOverlay);
        // The MapView field outlives a destroyed view, so the previous instance is destroyed
        // before the new one from the fresh layout replaces it.
        if (mapView != null) {
            mapView.onDestroy();
        }
        mapView = slideOverlayPanel.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        drawerIndicator = searchOverlay.findViewById(R.id.indicator_future_booking);

        // Button overlay and components
        buttonConstraint = slideOverlayPanel.findViewById(R.id.buttons_left_boundary);
        primaryButton = slideOverlayPanel.findViewById(R.id.button_primary);
        secondaryButton = slideOverlayPanel.findViewById(R.id.button_secondary);
        primaryButton.setOnClickListener(primaryButtonListener);
        secondaryButton.setOnClickListener(secondaryButtonListener);
        locationButton = slideOverlayPanel.findViewById(R.id.location_button);

        // Map setup continues asynchronously in onMapReady.
        mapView.getMapAsync(this);

        // Recalculate icon sizes whenever the panel is laid out
        slideOverlayPanel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
                                                     oldTop, oldRight, oldBottom) -> onLayoutChange(Math.max(view.getWidth(), view.getHeight())));

        // Inject model for the various overlays
        searchOverlay.injectModel(getModel());
        // The search overlay, the action buttons and the panel all get the same view model
        // instance.
        actionButtonOverlay.injectModel(getModel());
        slideOverlayPanel.injectModel(getModel());
        return slideOverlayPanel;
    }

    public void onLayoutChange(int size) {
        // Integer division before widening: a panel whose larger side is 1920 gives 1920 / 15 =
        // 128, which getIconWidth then clamps to 70 at the default zoom.
        defaultIconWidth = size / 15;

        if (map != null) {
            iconWidth = getIconWidth(calculateZoomRatio());
        }
        layoutDone = true;

        // Covers the case where the map arrived before layout: the presenter is notified on the
        // first layout pass that finds everything ready.
        if (isMapReady() && firstLayout) {
            presenter.onMapReady();
            firstLayout = false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is offered first to the sliding panel, then to the presenter; only if neither
        // consumes it is the activity finished along with the activities below it in the task.
        if (slideOverlayPanel.onBackPressed()) {
            return true;
        }

        if (presenter.navigateBackAction()) {
            return true;
        }

        FragmentActivity activity;
        activity = getActivity();
        if (activity != null) {
            activity.finishAffinity();
        }

        // If not handled by the OverlayFragment, return true to capture the back button and do
        // nothing
        return true;
    }

    // *********************************************************************************************
    //  Location Interactions
    // *********************************************************************************************

    @Override
    public void notifyInvalidEndpoints() {
        // Short snackbar anchored on the map frame, shown even when the fragment is not resumed.
        Snackbar.make(mapFrameLayout, R.string.snackbar_pickup_required, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void notifyInvalidTime() {
        // The wait dialog is dismissed in every case, but the error dialog is only shown while the
        // fragment is resumed.
        hideAddressWaitDialog();
        if (isResumed()) {
            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_fleets_time_zone_error)
                    .setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    @Override
    public void notifyNoLocationPermission() {
        Snackbar.make(mapFrameLayout, R.string.snackbar_location_permission, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showLocationButton() {
        locationButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLocationButton() {
        locationButton.setVisibility(View.INVISIBLE);
    }

    // *********************************************************************************************
    //  Map Interactions
    // *********************************************************************************************

    @Override
    public boolean isMapReady() {
        // All five conditions must hold. A zero-height frame would make newLatLngBounds and the
        // padding maths meaningless, and layoutDone stays false from onPause until the next layout
        // change.
        return map != null && isResumed() && mapFrameLayout.getHeight() > 0 && layoutDone &&
                mapReadyCalled;
    }

    @Override
    public void centreAtLocation(LatLng location) {
        if (isMapReady()) {
            // Moves the camera instantly rather than animating it, so the cameraIsMoving guard
            // does not apply.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
        }
    }

    // Draw polyline and fit map to route
    @Override
    public void drawPolyline(List<LatLng> directionPoints) {
        if (isMapReady()) {
            // Clear the previously drawn polyline
            clearPolyLine();
            // A null list only clears the old route. A non-null list is drawn and then passed to
            // resizeMap, which may still skip the camera move if the bounds are unchanged.
            if (directionPoints != null) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(directionPoints);
                polyline = map.addPolyline(polylineOptions);
                resizeMap(directionPoints);
            }
        }
    }

    @Override
    public void clearPolyLine() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    @Override
    public void notifyPickupDestSame() {
        hideAddressWaitDialog();
        if (isResumed()) {
            Snackbar.make(mapFrameLayout, R.string.dialog_pickup_dest_same, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyRouteError() {
        hideAddressWaitDialog();
        if (isResumed()) {
            ToastUtil.makeAndShowToast(getContext(), getString(R.string.toast_route_error), Toast.LENGTH_LONG);
        }
    }

    // Update marker for start point
    @Override
    public void setStartMarker(LatLng startPoint) {
        if (isMapReady()) {
            // Remove the existing marker if there is one
            if (startMarker != null) {
                // The old marker is removed even when startPoint is null, so passing null clears
                // the start marker.
                startMarker.remove();
                startMarker = null;
            }
            if (startPoint != null) {
                // Add start marker
                float[] startHSL = new float[3];
                // Only the hue of the colour resource is kept: colorToHSL gives a hue from 0 to
                // 360, which defaultMarker accepts, while saturation and lightness are dropped.
                ColorUtils.colorToHSL(ContextCompat.getColor(getContext(), R.color.color_start_marker), startHSL);
                startMarker = map.addMarker((new MarkerOptions())
                        .position(startPoint)
                        .icon(BitmapDescriptorFactory.defaultMarker(startHSL[0])));
            }
        }
    }

    // Update marker for end point
    @Override
    public void setEndMarker(LatLng endPoint) {
        if (isMapReady()) {
            // Remove the existing marker if there is one
            if (endMarker != null) {
                endMarker.remove();
                endMarker = null;
            }
            // Same pattern as setStartMarker: remove the old marker, then add a new one tinted
            // with the end-marker hue if a point was given.
            if (endPoint != null) {
                float[] endHSL = new float[3];
                ColorUtils.colorToHSL(ContextCompat.getColor(getContext(), R.color.color_end_marker), endHSL);
                endMarker = map.addMarker((new MarkerOptions())
                        .position(endPoint)
                        .icon(BitmapDescriptorFactory.defaultMarker(endHSL[0])));
            }
        }
    }

    @Override
    public Marker addVehicleToMap(VehicleMarker vehicle) {
        // The icon width is recalculated from the current zoom on every call, so each newly added
        // vehicle matches the present zoom level.
        iconWidth = getIconWidth(calculateZoomRatio());
        Bitmap icon = DrawableUtils.getVehicleBitmap(iconWidth);
        return addVehicleToMap(vehicle, icon);
    }

    private Marker addVehicleToMap(VehicleMarker vehicle, Bitmap icon) {
        LatLng location = vehicle.getLocation();
        // The marker is anchored at the icon centre, so the bearing rotation turns the icon about
        // the vehicle's position.
        return map.addMarker((new MarkerOptions()
                .position(location)
                .rotation((float) vehicle.getBearing())
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(.5f, .5f)));
    }

    private double calculateZoomRatio() {
        // Example: zoom 16 gives 1.0, zoom 8 gives 2.0, which halves the icon width, and zoom 20
        // gives 0.8, which enlarges it.
        return DEFAULT_ZOOM / map.getCameraPosition().zoom;
    }

    private int getIconWidth(double zoomRatio) {
        // Example: with defaultIconWidth 40, zoom 20 gives 40 / 0.8 = 50, which is inside the
        // bounds. Zoom 12 gives 40 / 1.333 = 30, and anything smaller is raised to 30. Any result
        // above 70 is capped at 70.
        return (int) Math.round(Math.min(Math.max((defaultIconWidth / zoomRatio), MIN_ICON_WIDTH), MAX_ICON_WIDTH));
    }

    private void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    // Passing null for callback is fine; ignored while another animation is running
    private void animateCamera(CameraUpdate update, final GoogleMap.CancelableCallback callback) {
        // An update requested while another animation runs is discarded, and its callback is never
        // invoked. The wrapper clears the flag before calling the callback, so a callback may
        // start a follow-up animation.
        if (!cameraIsMoving) {
            cameraIsMoving = true;
            map.animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    cameraIsMoving = false;
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onCancel() {
                    cameraIsMoving = false;
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        }
    }

    // Resize map to fit polyline
    @Override
    public void resizeMap(List<LatLng> mapPoints) {
        // The presenter decides whether the list is usable before any bounds are built.
        if (isMapReady() && presenter.validPointsList(mapPoints)) {
            try {
                if (mapPoints.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng mapPoint : mapPoints) {
                        // A null point abandons the whole fit without moving the camera or
                        // touching cameraBounds.
                        if (mapPoint == null) {
                            return;
                        }
                        builder.include(mapPoint);
                    }
                    LatLngBounds bounds = builder.build();
                    // Identical bounds return early, so redrawing the same route does not
                    // re-animate the camera.
                    if (!bounds.equals(cameraBounds)) {
                        cameraBounds = bounds;
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                                mapFrameLayout.getWidth(), mapFrameLayout.getHeight(), BOUNDS_PADDING);
                    } else {
                        return;
                    }
                } else {
                    // Reset any previous bounds that we may have stored
                    cameraBounds = null;
                    // Show the current location for a single point
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapPoints.get(0), DEFAULT_ZOOM);
                }
                // Both branches reach here with cameraUpdate set. If another animation is already
                // running, this one and its zoom cap are skipped, but cameraUpdate stays stored
                // for later padding replays.
                animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // Fitting two nearby points can zoom past 20; this pulls the camera back
                        // out to DEFAULT_ZOOM_CLOSE around the same target.
                        if (map.getCameraPosition().zoom > DEFAULT_ZOOM_CLOSE) {
                            animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, DEFAULT_ZOOM_CLOSE));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } catch (Exception e) {
                // Any failure while fitting is logged together with the frame size instead of
                // crashing the fragment.
                Timber.w(e, "Prevented crash due to map resize failure: " + mapFrameLayout.getWidth() +
                        ", " + mapFrameLayout.getHeight());
            }
        }
    }

    @Override
    public void refreshMarkers() {
        iconWidth = getIconWidth(calculateZoomRatio());
        Bitmap icon = DrawableUtils.getVehicleBitmap(iconWidth);
        // Re-add each visible vehicle marker with the resized icon
        for (VehicleMarker vehicle : presenter.getMarkerMap().values()) {
            // All re-added markers share one bitmap sized for the current zoom. Hidden markers are
            // left as they are and keep their old size.
            if (vehicle.getMarker() != null && vehicle.getMarker().isVisible()) {
                vehicle.getMarker().remove();
                vehicle.setMarker(addVehicleToMap(vehicle, icon));
            }
        }
    }

    // *********************************************************************************************
    //  Address Reference Services
    // *********************************************************************************************

    @Override
    public void onAddressResolveError() {
        // Only the error dialog depends on isAlive; the log line is always written.
        Timber.i("onAddressResolveError");
        if (isAlive()) {
            hideAddressWaitDialog();
            // Notify the user of the error
            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_address_resolve_error)
                    .setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    @Override
    public void onAddressResolveSuccess() {
        Timber.i("onAddressResolveSuccess");
        // On success only the wait dialog is dismissed.
        hideAddressWaitDialog();
    }

    @Override
    public void hideAddressWaitDialog() {
        Timber.i("hideAddressWaitDialog");
        // Dismiss progress dialog
        if (addressReferenceDialog != null && addressReferenceDialog.isShowing()) {
            // Safe to call repeatedly or when nothing is showing; it is also called from
            // onDestroy.
            addressReferenceDialog.dismiss();
        }
    }

    // *********************************************************************************************
    //  Permission Status Notifications
    // *********************************************************************************************

    //region perm dialog creation

    @Override
    public void showPermissionPromptDialog() {
        // Any earlier prompt or warning is dismissed first, so permissionDialog always refers to
        // the one dialog on screen.
        if (isResumed()) {
            hidePermissionDialog();

            AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(getContext(),
                    R.style.Theme_AppCompat_Light_Dialog_Alert);
            permissionBuilder
                    .setMessage(getResources().getText(R.string.dialog_permission_prompt));

            permissionBuilder
                    .setPositiveButton(getResources().getText(R.string.dialog_yes),
                            (dialog, which) -> presenter.requestLocationPermission(true));
            permissionBuilder
                    .setNegativeButton(getResources().getText(R.string.dialog_no),
                            (d, which) -> showPermissionWarningDialog());
            permissionDialog = permissionBuilder.create();
            permissionDialog.show();
        }
    }

    @Override
    public void showPermissionWarningDialog() {
        if (isResumed()) {
            hidePermissionDialog();

            AlertDialog.Builder warningBuilder = new AlertDialog.Builder(getContext(),
                    R.style.Theme_AppCompat_Light_Dialog_Alert);
            warningBuilder
                    .setMessage(getResources().getText(R.string.dialog_permission_warning));
            warningBuilder
                    .setNeutralButton(getResources().getText(R.string.dialog_neutral), null);
            permissionDialog = warningBuilder.create();
            permissionDialog.show();
        }
    }

    @Override
    public void hidePermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    //endregion

    @Override
    public void showAddressWaitDialog() {
        // The dialog is shown only while resumed; hideAddressWaitDialog dismisses it later.
        Timber.i("showAddressWaitDialog");
        if (isResumed()) {
            addressReferenceDialog.show();
        }
    }

    private void setMapNormalPadding() {
        try {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionButtonOverlay.getLayoutParams();
            // Example: a primary button 120 high, an overlay 300 high and a bottom margin of 20
            // give a bottom padding of 120 + 300 + 40 = 460.
            int buttonBottomPadding = primaryButton.getHeight() + actionButtonOverlay.getHeight() + params.bottomMargin * 2;
            int buttonRightPadding = MAP_PADDING_LEFT;
            // The array order is left, top, right, bottom, matching setPadding.
            int[] padding = new int[]{buttonRightPadding, getResources().getDimensionPixelSize(R.dimen.map_top_padding), MAP_PADDING_LEFT, buttonBottomPadding};
            // The comparison runs before mapPadding is overwritten; on the first call mapPadding
            // is null, so it counts as changed.
            boolean hasChanged = !Arrays.equals(padding, mapPadding);
            mapPadding = padding;

            // The padding is recorded even without a map, so showCrosshairs can still use it.
            if (map != null) {
                map.setPadding(padding[0], padding[1], padding[2], padding[3]);

                if (cameraUpdate != null && hasChanged) {
                    // The stored route or point update is replayed so it fits the newly padded
                    // area.
                    animateCamera(cameraUpdate);
                }
            }
        } catch (Exception e) {
            // The layout-params cast and getResources can both throw here, for example once the
            // fragment is detached; the failure is only logged.
            Timber.w(e, "Failed to resize map as context already gone");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map reference and mapReadyCalled are set first, so isMapReady and the later
        // presenter calls can see them.
        this.map = map;
        mapReadyCalled = true;
        MapsInitializer.initialize(getActivity());
        // Built-in location button, compass, rotation, tilt and toolbar are all turned off;
        // rotation is off so icon bearings stay aligned with a north-up map.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);


        // Initial camera position: current location, last map parameters or the default bounds
        try {
            // Starting camera, in order of preference: current location, then stored map
            // parameters, then the default bounds. The first two centre the camera and then set
            // DEFAULT_ZOOM in two separate moves.
            if (presenter.getCurrentLocation() != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(presenter.getCurrentLocation()));
                map.moveCamera(CameraUpdateFactory.zoomTo(MapFragment.DEFAULT_ZOOM));
            } else if (presenter.getMapParameters() != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(presenter.getMapParameters().getLatitude(), presenter.getMapParameters().getLongitude())));
                map.moveCamera(CameraUpdateFactory.zoomTo(MapFragment.DEFAULT_ZOOM));
            } else {
                // Move camera to be centred on default bounds
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLngInBounds : defaultPosition) {
                    builder.include(latLngInBounds);
                }
                // Uses the explicit-size overload with the frame's current width and height; if
                // the frame has no size yet, the resulting exception is caught and logged.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapFrameLayout.getWidth(),
                        mapFrameLayout.getHeight(), BOUNDS_PADDING));
            }
        } catch (Exception e) {
            Timber.w(e, "Map resize failure: " + mapFrameLayout.getWidth() + ", " +
                    mapFrameLayout.getHeight());
        }

        // The location button is wired only here, so it does nothing until the map exists.
        locationButton.setOnClickListener(view -> presenter.locationButtonClicked());

        // Each time the camera settles, the presenter gets the current centre and computeRadius as
        // the latest map parameters.
        map.setOnCameraIdleListener(() -> {
            double radius = computeRadius();
            MapParameters params = new MapParameters(map.getCameraPosition().target.latitude,
                    map.getCameraPosition().target.longitude, radius);
            presenter.setMapParameters(params);
        });

        // If layout and geometry are already set, don't wait for onResize to be called again
        if (isResumed()) {
            // The presenter is notified here only when the fragment is resumed. firstLayout is
            // cleared only if the map is fully ready, so a later layout change may notify the
            // presenter again.
            presenter.onMapReady();
            if (isMapReady()) {
                firstLayout = false;
            }
        }
    }

    @Override
    public double computeRadius() {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = region.latLngBounds;
        // SphericalUtil returns metres, so this is the north-east to south-west diagonal of the
        // visible area in whole metres, not half of it.
        return Math.round(SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest));
    }

    @Override
    public void disableLocation() {
        // The map is not null-checked here; setMyLocationEnabled needs the location permission to
        // have been granted.
        map.setMyLocationEnabled(false);
    }

    @Override
    public void enableLocation() {
        map.setMyLocationEnabled(true);
    }

    @Override
    public void lock() {
        // Locking needs only a map, not full readiness. It switches to overlay padding and turns
        // off zoom and scroll gestures so the camera stays put under the panel.
        if (map != null) {
            setMapPaddingForOverlay();
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setScrollGesturesEnabled(false);
        }
    }

    private void setMapPaddingForOverlay() {
        if (map != null) {
            // Left 50, top 100, no right padding, and bottom equal to the panel height, so the
            // visible map centre sits above the panel.
            int[] padding = new int[]{MAP_PADDING_LEFT, 100, 0, slideOverlayPanel.getPanelHeight()};
            boolean hasChanged = !Arrays.equals(padding, mapPadding);
            mapPadding = padding;
            map.setPadding(padding[0], padding[1], padding[2], padding[3]);

            if (cameraUpdate != null && hasChanged) {
                animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void unlock() {
        // Unlocking, unlike lock, requires isMapReady. The normal padding is applied before
        // gestures are turned back on.
        if (isMapReady()) {
            setMapNormalPadding();
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setScrollGesturesEnabled(true);
        }
    }

    @Override
    public void showCrosshairs() {
        if (mapPadding != null) {
            // The crosshair layout is padded the same way as the map, so its centre lines up with
            // the camera target, which is the centre of the padded area.
            crosshairLayout.setPadding(mapPadding[0], mapPadding[1], mapPadding[2], mapPadding[3]);
        }
        // If no padding has been applied yet, the crosshair is shown without padding.
        crosshairLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCrosshairs() {
        crosshairLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setPrimaryActionSelect() {
        primaryButton.setText(R.string.button_select);
        secondaryButton.setVisibility(View.GONE);
    }

    @Override
    public void setPrimaryActionBook() {
        primaryButton.setText(R.string.button_book_now);
        secondaryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public LatLng getCrosshairLocation() {
        // With matching padding on the crosshair layout, the camera target is the point under the
        // crosshair; the map is not null-checked.
        return map.getCameraPosition().target;
    }

    @Override
    public void setPickupToolbar() {
        // The pickup and destination toolbars differ only in their fixed title text.
        setToolbarOpaque();
        showArrowNavigation(true);
        setDisplayShowTitleEnabled(true);
        setTitle("Set Pickup");
    }

    @Override
    public void setDestToolbar() {
        setToolbarOpaque();
        showArrowNavigation(true);
        setDisplayShowTitleEnabled(true);
        setTitle("Set Destination");
    }

    @Override
    public void resetToolbar() {
        updateParentViews();
    }

    @Override
    public void moveCamera(LatLng location) {
        if (isMapReady()) {
            // A null location is ignored, and the animation is dropped if another one is in
            // flight.
            if (location != null) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(location, MapFragment.DEFAULT_ZOOM));
            }
        }
    }

    @Override
    public String getTitle() {
        // A null title is returned.
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Wait for the next layout before the map counts as ready again
        layoutDone = false;
        mapView.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        presenter.onViewAttached();
        // Forgetting the fitted bounds makes the next resizeMap animate even if the route has not
        // changed.
        cameraBounds = null;
        updateNotificationIndicator();
    }

    @Override
    public void updateNotificationIndicator() {
        // The drawer indicator follows whether the presenter reports future bookings, and it is
        // refreshed on every resume.
        if (presenter.hasFutureBookings()) {
            setNotification();
        } else {
            clearNotification();
        }
    }

    @Override
    public void startDateSelect() {
        actionButtonOverlay.onTimeSelect();
    }

    /**
     * Field initialisers run at construction, so both listeners exist before onCreateView attaches
     * them; each click is forwarded to the presenter.
     */
    private View.OnClickListener primaryButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.primaryAction();
        }
    };

    private View.OnClickListener secondaryButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.secondaryAction();
        }
    };

    public void setNotification() {
        drawerIndicator.setVisibility(View.VISIBLE);
        // Raised above its siblings so the indicator is not hidden inside the search overlay.
        drawerIndicator.bringToFront();
    }

    public void clearNotification() {
        drawerIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed and the MapView is destroyed before the presenter is told the view
        // is gone.
        hideAddressWaitDialog();
        hidePermissionDialog();
        if (mapView != null) {
            mapView.onDestroy();
        }
        presenter.onViewDestroyed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded to the MapView, which asks for these lifecycle calls to be passed on.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void setButtonLayoutVisible(boolean visible) {
        if (visible) {
            // Showing slides the buttons back to their place and fades them in; hiding slides them
            // 1200 pixels to the right and fades them out.
            actionButtonOverlay.animate().translationX(0.0f).alpha(1.0f);
        } else {
            actionButtonOverlay.animate().translationX(1200.0f).alpha(0.0f);
        }
    }

    @Override
    public void childResize() {
        // Clears the stored bounds so the next fit re-animates, then picks padding by panel
        // visibility; both padding setters may replay the last camera update before the presenter
        // is told about the resize.
        cameraBounds = null;
        if (slideOverlayPanel.isVisible()) {
            setMapPaddingForOverlay();
        } else {
            setMapNormalPadding();
        }
        presenter.onChildResize();
    }
}
