// Stand-in for the Google Maps add-on's ItemizedOverlay: keeps the items,
// draws nothing; a tap at a point goes to the nearest item close to it.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/** How far (in microdegrees, each axis) a tap may be from an item. */
	private static final int TAP_TOLERANCE_E6 = 1000;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the item list by calling createItem for 0..size()-1. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		int best = -1;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint q = items.get(i).getPoint();
			if (q == null) {
				continue;
			}
			long dLat = Math.abs((long) q.getLatitudeE6() - p.getLatitudeE6());
			long dLng = Math.abs((long) q.getLongitudeE6() - p.getLongitudeE6());
			// The add-on hit-tests taps against each marker's bounds in screen pixels; this stub
			// uses a fixed microdegree box instead, so its reach on screen changes with zoom.
			if (dLat > TAP_TOLERANCE_E6 || dLng > TAP_TOLERANCE_E6) {
				continue;
			}
			long dist = dLat * dLat + dLng * dLng;
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		if (best < 0) {
			return false;
		}
		return onTap(best);
	}

	/** Sets the bounds so the drawable's bottom centre is at 0,0. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = Math.max(0, d.getIntrinsicWidth());
		int h = Math.max(0, d.getIntrinsicHeight());
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}
}
