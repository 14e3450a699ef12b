// Stand-in for the Google Maps add-on (com.google.android.maps), a renderer that is not rebuilt:
// a plain background with the overlays on it, a centre and a zoom (256 pixels per 360 degrees at
// zoom 0, the same scale both ways), and a tap handed to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / pixelsPerMicrodegree());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / pixelsPerMicrodegree());
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	private double pixelsPerMicrodegree() {
		return 256.0 * (1 << zoom) / 360e6;
	}

	Point toPixels(GeoPoint point) {
		double scale = pixelsPerMicrodegree();
		return new Point(getWidth() / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) * scale),
				getHeight() / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) * scale));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xD8));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		double scale = pixelsPerMicrodegree();
		GeoPoint point = new GeoPoint(
				center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2) / scale),
				center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2) / scale));
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay.onTap(point, this)) {
				return true;
			}
		}
		return true;
	}
}
