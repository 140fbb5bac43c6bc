// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): the real Maps SDK is a renderer that
// needs the Play services host. This one keeps the camera (Web Mercator, 256 dp tiles, centred in the
// padded area), records markers, polylines, padding and settings, and has MapView draw them. Camera
// moves apply at once; animation callbacks and the camera-idle listener run on the main looper after.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private boolean idlePending;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            // The Maps SDK moves the camera over time and calls onCancel if another move
            // interrupts the animation; here the move is already done, so only onFinish is ever
            // posted and onCancel is never called.
            handler.post(callback::onFinish);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.postInvalidate();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only records the flag; the Maps SDK's GoogleMap throws a SecurityException when the
        // location permission has not been granted, and this stub does not check.
        myLocationEnabled = enabled;
    }

    // Read-back of what the app put on the map, for the view's drawing and for a run to inspect.

    public List<Marker> getMarkers() {
        // The Maps SDK's GoogleMap has no getter for its markers, polylines or padding; code that
        // relies on these getters works only against this stub.
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            int width = update.width - 2 * update.padding;
            int height = update.height - 2 * update.padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double[] sw = toWorld(update.bounds.southwest);
            double[] ne = toWorld(update.bounds.northeast);
            double scale = Math.min(width / Math.max(ne[0] - sw[0], 1e-9), height / Math.max(sw[1] - ne[1], 1e-9));
            zoom = clampZoom((float) (Math.log(scale / tileSize()) / Math.log(2)));
            target = fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clampZoom(update.zoom);
            }
        }
        view.postInvalidate();
        if (!idlePending) {
            idlePending = true;
            handler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private double tileSize() {
        return 256 * view.getResources().getDisplayMetrics().density;
    }

    private double worldSize() {
        return tileSize() * Math.pow(2, zoom);
    }

    /** Screen point of the camera target: the centre of the padded area. */
    private double[] focus() {
        return new double[]{padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2.0,
                padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2.0};
    }

    float[] toScreen(LatLng point) {
        double[] world = toWorld(point);
        double[] centre = toWorld(target);
        double[] focus = focus();
        double size = worldSize();
        return new float[]{(float) ((world[0] - centre[0]) * size + focus[0]),
                (float) ((world[1] - centre[1]) * size + focus[1])};
    }

    LatLng fromScreen(double x, double y) {
        double[] centre = toWorld(target);
        double[] focus = focus();
        double size = worldSize();
        return fromWorld(centre[0] + (x - focus[0]) / size, centre[1] + (y - focus[1]) / size);
    }

    /** Web Mercator position in 0..1 on both axes, y growing southwards. */
    private static double[] toWorld(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[]{(point.longitude + 180) / 360,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
