/*
 * Clicks each of MainGroupActivity's five tab buttons in turn and checks three things. The
 * matching activity is embedded under its LocalActivityManager id, and mainBody holds exactly that
 * tab's window. Back then brings up a quit dialog whose negative button keeps the app open.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

/** The five tabs embedded in MainGroupActivity, opened as the settings screen opens it. */
public class MainTabsJobTest extends AppTestCase {

	@Test
	public void mainTabsShowEachScreenAndBackAsksToQuit() {
		MainGroupActivity main = start(MainGroupActivity.class, new Intent());
		// The three arrays line up by index: button i must open screen i under id i; the ids
		// ending in 7 carry the city id.
		int[] buttons = {R.id.imgv_housemarket, R.id.imgv_housemap, R.id.imgv_housesearch, R.id.imgv_housemore, R.id.imgv_housenew};
		String[] ids = {"houseMarketBtn7", "houseMapBtn7", "houseSearchBtn", "houseMoreBtn", "houseNewBtn"};
		Class<?>[] screens = {HouseMarketGroupActivity.class, HouseMapGroupActivity.class, HouseSearchGroupActivity.class,
				MoreActivity.class, HouseNewGroupActivity.class};
		ViewGroup body = (ViewGroup) main.findViewById(R.id.mainBody);
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			runTasks();
			Activity tab = main.getLocalActivityManager().getActivity(ids[i]);
			assertEquals(screens[i], tab.getClass());
			// A single child that is the tab's decor view shows the previous tab was swapped out,
			// not stacked.
			assertEquals(1, body.getChildCount());
			assertSame(tab.getWindow().getDecorView(), body.getChildAt(0));
			if (i == 1) {	// the map tab: city 7's 25 communities as markers
				MapView map = (MapView) tab.findViewById(R.id.mapview);
				assertEquals(25, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
			}
		}

		// onKeyDown is called directly so the key reaches the activity's handler without a focused
		// window.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出确认", shadowOf(quit).getTitle().toString());
		// The negative button dismisses the dialog; the activity must still be running afterwards.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
	}
}
