/*
 * Shows one community on a full-screen map at zoom 16, with its name as the title and a back
 * button that finishes the activity. It reuses HouseMapGroupActivity's toPoint and MarkOverlay;
 * the overlay has no owner, so tapping the marker shows no bubble.
 */
package com.dralaren.estate;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mobclick.android.MobclickAgent;

/**
 * The map of one community (extras latitude, longitude, locationName), centred on it with one
 * marker.
 */
public class MapGroupActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.map_group);

		String name = getIntent().getStringExtra("locationName");
		// Missing extras default to 0, which puts the map and marker at latitude and longitude
		// zero.
		GeoPoint point = HouseMapGroupActivity.toPoint(getIntent().getDoubleExtra("latitude", 0),
				getIntent().getDoubleExtra("longitude", 0));
		((TextView) findViewById(R.id.tv_title)).setText(name);
		((ImageButton) findViewById(R.id.backBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.getController().setZoom(16);
		mapView.getController().setCenter(point);
		HouseMapGroupActivity.MarkOverlay overlay = new HouseMapGroupActivity.MarkOverlay(
				getResources().getDrawable(R.drawable.map_mark), null);
		// The name is both title and snippet; addItem calls populate, so the single marker is
		// drawn with no further call.
		overlay.addItem(new OverlayItem(point, name, name));
		mapView.getOverlays().add(overlay);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the screen's session is timed.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
