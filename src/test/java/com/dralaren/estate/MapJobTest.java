/*
 * Checks the map tab and a single community's map screen against the stub backend. mapTab opens
 * MainGroupActivity with flag 2 and takes the MapView of the embedded houseMapBtn7 activity, whose
 * first overlay holds one marker per community. Tapping a marker at its GeoPoint shows a bubble
 * with name and price, and clicking the bubble starts DetailGroupActivity. Offline, the tab toasts
 * and adds no overlay.
 */
package com.dralaren.estate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.dralaren.estate.detail.DetailGroupActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

/** Map search (tab 地图找楼) and a community's map from its details. */
public class MapJobTest extends AppTestCase {

	private MapView mapTab() {
		MainGroupActivity main = start(MainGroupActivity.class,
				new Intent(app(), MainGroupActivity.class).putExtra("flag", 2));
		Activity tab = main.getLocalActivityManager().getActivity("houseMapBtn7");
		return (MapView) tab.findViewById(R.id.mapview);
	}

	@Test
	public void mapTabMarksTheCityAndItsBubbleOpensTheDetails() {
		MapView map = mapTab();
		ItemizedOverlay<?> marks = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(25, marks.size());
		// 珠江花园 (25141) at 23.112, 113.316: a price; 汇景新城 (25145): price 0
		assertTrue(marks.onTap(new GeoPoint(23112000, 113316000), map));
		assertNotNull(findText(map, "32000元"));
		assertTrue(marks.onTap(new GeoPoint(23128000, 113328000), map));
		// The bubble is the parent of the name text; visibility and the click belong to that
		// parent.
		View bubble = (View) findText(map, "汇景新城").getParent();
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// A price of 0 shows as 待定, as in the lists.
		assertNotNull(findText(bubble, "待定"));
		bubble.performClick();
		Intent details = nextStarted();
		assertEquals(DetailGroupActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(25145, details.getIntExtra("xiaoquid", 0));
		assertEquals("汇景新城", details.getStringExtra("xiaoquName"));
		// The marker's latitude is passed on as a double, 23128000 / 1e6.
		assertEquals(23.128, details.getDoubleExtra("lat", 0), 1e-9);
	}

	@Test
	public void mapTabOfflineToastsAndMarksNothing() {
		// With no active network the tab treats itself as offline before making any request.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MapView map = mapTab();
		assertEquals("抱歉，网络连接失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
		assertTrue(map.getOverlays().isEmpty());
	}

	@Test
	public void communityMapFromDetailsIsCentredOnItsMarker() {
		Intent intent = new Intent(app(), DetailGroupActivity.class).putExtra("xiaoquid", 25141)
				.putExtra("xiaoquName", "珠江花园");
		DetailGroupActivity detail = start(DetailGroupActivity.class, intent);
		detail.findViewById(R.id.infoBtn).performClick();
		// infoMap lives in the info tab, so infoBtn must be clicked first.
		detail.findViewById(R.id.infoMap).performClick();
		Intent next;
		// Earlier started intents are skipped until the one for MapGroupActivity comes up.
		while (!MapGroupActivity.class.getName().equals((next = nextStarted()).getComponent().getClassName())) {
		}
		ActivityController<MapGroupActivity> c = Robolectric.buildActivity(MapGroupActivity.class, next).setup();
		MapGroupActivity mapScreen = c.get();
		assertEquals("珠江花园", ((TextView) mapScreen.findViewById(R.id.tv_title)).getText().toString());
		MapView map = (MapView) mapScreen.findViewById(R.id.mapview);
		// The centre is compared within one microdegree of the community's point.
		assertEquals(23112000, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(113316000, map.getMapCenter().getLongitudeE6(), 1);
		ItemizedOverlay<?> marks = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(1, marks.size());
		assertEquals("珠江花园", marks.getItem(0).getTitle());
		mapScreen.findViewById(R.id.backBtn).performClick();
		assertTrue(mapScreen.isFinishing());
	}
}
