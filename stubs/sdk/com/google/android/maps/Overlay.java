// Stand-in for the Google Maps add-on's Overlay: draws nothing.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
