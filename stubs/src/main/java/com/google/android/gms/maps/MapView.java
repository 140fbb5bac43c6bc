// Stand-in for Google Maps' MapView (com.google.android.gms.maps): the real Maps SDK is a renderer that
// needs the Play services host. This is a plain FrameLayout holding one recording GoogleMap; it draws the
// polylines and markers the app adds on a plain background (no tiles), so screenshots show them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * This body is empty, like the other lifecycle forwards below; the Maps SDK's MapView needs
     * these calls forwarded from its host to start, pause and free its renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The recorded map, for a run to inspect. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEC, 0xE8, 0xDF));
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
        for (Polyline polyline : map.getPolylines()) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float[] p = map.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            float[] p = map.toScreen(marker.getPosition());
            BitmapDescriptor icon = marker.getOptions().getIcon();
            if (icon != null && icon.bitmap != null) {
                canvas.save();
                canvas.rotate(marker.getRotation(), p[0], p[1]);
                canvas.drawBitmap(icon.bitmap, p[0] - icon.bitmap.getWidth() * marker.getOptions().getAnchorU(),
                        p[1] - icon.bitmap.getHeight() * marker.getOptions().getAnchorV(), paint);
                canvas.restore();
            } else {
                paint.setColor(Color.HSVToColor(new float[]{icon == null ? 0 : icon.hue, 1, 1}));
                canvas.drawCircle(p[0], p[1] - 12 * density, 8 * density, paint);
            }
        }
    }
}
