/*
 * Loads up to 100 communities of the chosen city from the backend on a background task and pins
 * each one on the map as a marker. onCreate builds the map and a hidden bubble view before any
 * data arrives. LoadMainTask fills mListItem off the UI thread, then on the UI thread builds a
 * MarkOverlay whose item order matches mListItem. A marker tap passes its index to showPopView,
 * which stores that entry in selected and moves the bubble onto it; a tap on the bubble sends
 * selected's fields to DetailGroupActivity. Without a network the map is shown with no markers.
 */
package com.dralaren.estate;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.detail.DetailGroupActivity;
import com.dralaren.estate.utils.MyApplication;
import com.dralaren.estate.utils.WebTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab 地图找楼: the current city's communities as markers; a marker shows its bubble, the bubble
 * opens the community's details.
 */
public class HouseMapGroupActivity extends MapActivity {

	private MapView mapView;
	private View popView;
	/**
	 * Communities in backend order, set by the background task; index i here is marker i in the
	 * overlay, which is what lets onTap's index pick the right entry.
	 */
	private List<JSONObject> mListItem;
	/**
	 * The community whose bubble was shown last; the bubble's click listener reads it.
	 */
	private JSONObject selected;
	/**
	 * City sent to the backend; it stays 7 unless MyApplication holds a non-zero id.
	 */
	private int cityID = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap);

		MyApplication myApp = (MyApplication) getApplication();
		if (myApp.getCityId() != 0) {
			cityID = myApp.getCityId();
		}
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.getController().setZoom(12);

		// The bubble is added once, with no point, and hidden; showPopView later only moves it and
		// makes it visible.
		popView = LayoutInflater.from(this).inflate(R.layout.map_popview, null);
		mapView.addView(popView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				null, MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.GONE);
		popView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HouseMapGroupActivity.this, DetailGroupActivity.class);
				// Extras use DetailGroupActivity's keys, so listImagePath carries filepath,
				// listContent carries intro and listDate carries salepricenum.
				intent.putExtra("xiaoquName", selected.optString("subject"));
				intent.putExtra("xiaoquid", selected.optInt("xiaoquid"));
				intent.putExtra("listImagePath", selected.optString("filepath"));
				intent.putExtra("listContent", selected.optString("intro"));
				intent.putExtra("listDate", selected.optInt("salepricenum"));
				intent.putExtra("360num", selected.optInt("360num"));
				intent.putExtra("salestatus", selected.optInt("salestatus"));
				intent.putExtra("lat", selected.optDouble("lat"));
				intent.putExtra("lng", selected.optDouble("lng"));
				startActivity(intent);
			}
		});

		// Without a connection the task never starts, so no markers are added and mListItem stays
		// null.
		if (!WebTools.isNetworkConnected(this)) {
			Toast.makeText(this, "抱歉，网络连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			return;
		}
		new LoadMainTask().execute("");
	}

	private List<JSONObject> getData() {
		List<JSONObject> data = new ArrayList<JSONObject>();
		// Only the first page, at most 100 entries, is asked for.
		String jsonStr = WebTools.getDataByHttpClient(HouseNewGroupActivity.BaseUrl + "/getCommunityList?cityID="
				+ cityID + "&page=1&count=100");
		try {
			// A null body from a failed request, bad JSON or a missing communityList all end in
			// the catch, which keeps whatever entries were added before the failure.
			JSONArray list = new JSONObject(jsonStr).getJSONArray("communityList");
			for (int i = 0; i < list.length(); i++) {
				data.add(list.getJSONObject(i));
			}
		} catch (Exception e) {
			MobclickAgent.reportError(this, e.getMessage());
		}
		return data;
	}

	/**
	 * GeoPoint holds microdegrees as ints: lat 30.5 and lng 114.25 become 30500000 and 114250000;
	 * the cast drops any fraction toward zero.
	 */
	static GeoPoint toPoint(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Shows the bubble of the index-th community over its marker.
	 */
	private void showPopView(int index) {
		selected = mListItem.get(index);
		// optInt gives 0 for a missing price, so 0 or no price shows 待定, while 5800 shows 5800元.
		int price = selected.optInt("salepricenum");
		((TextView) popView.findViewById(R.id.tvTitle)).setText(selected.optString("subject"));
		((TextView) popView.findViewById(R.id.listDate)).setText(price > 0 ? price + "元" : "待定");
		// BOTTOM_CENTER puts the bubble's bottom middle on the community's point.
		mapView.updateViewLayout(popView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, toPoint(selected.optDouble("lat"), selected.optDouble("lng")),
				MapView.LayoutParams.BOTTOM_CENTER));
		popView.setVisibility(View.VISIBLE);
	}

	private class LoadMainTask extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			// Runs on the background thread; onPostExecute reads the field afterwards on the UI
			// thread.
			mListItem = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			MarkOverlay overlay = new MarkOverlay(getResources().getDrawable(R.drawable.map_mark), HouseMapGroupActivity.this);
			for (JSONObject item : mListItem) {
				// A missing lat or lng is NaN from optDouble, and the int cast in toPoint turns
				// NaN into 0.
				overlay.addItem(new OverlayItem(toPoint(item.optDouble("lat"), item.optDouble("lng")),
						item.optString("subject"), item.optString("intro")));
			}
			mapView.getOverlays().add(overlay);
			// Centres on the first community; with none the map keeps its current centre.
			if (overlay.size() > 0) {
				mapView.getController().setCenter(overlay.getItem(0).getPoint());
			}
			mapView.invalidate();
		}
	}

	/**
	 * Markers; a tap shows the bubble when a HouseMapGroupActivity owns them.
	 */
	static class MarkOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Backing list that ItemizedOverlay reads through size and createItem.
		 */
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		/**
		 * Null when the overlay only marks a point, as MapGroupActivity uses it; taps are then
		 * consumed but do nothing.
		 */
		private HouseMapGroupActivity owner;

		MarkOverlay(Drawable marker, HouseMapGroupActivity owner) {
			// boundCenterBottom sets the drawable's bounds so its bottom middle touches the item's
			// point.
			super(boundCenterBottom(marker));
			this.owner = owner;
		}

		void addItem(OverlayItem item) {
			items.add(item);
			// populate must follow each change so ItemizedOverlay reads size and createItem again;
			// without it the new item is neither drawn nor tappable.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			if (owner != null) {
				owner.showPopView(index);
			}
			// true marks the tap as handled, even without an owner.
			return true;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the screen's session is timed.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
