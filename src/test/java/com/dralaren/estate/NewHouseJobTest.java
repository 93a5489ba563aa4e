/*
 * Opens MainGroupActivity, takes the activity embedded under houseNewBtn, and checks the new-house
 * list through its adapter. It covers the ad carousel header, community rows, paging through the
 * footer row, and the 热销, 预售 and 全部 filters. It also covers changing city through the picker and
 * the Back dialog. Every helper rebuilds row views from the adapter, so each check reads the data
 * as it is now. Clicks and taps are followed by runTasks so that the loads they start have landed
 * before asserting. Stopping the server field makes a page request fail.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dralaren.estate.components.ScrollViewGroup;
import com.dralaren.estate.detail.DetailGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.MyApplication;

import stubserver.BackendServer;

/** Tab 新房 of the main screen, as the app opens it. */
public class NewHouseJobTest extends AppTestCase {

	private Activity tab;

	private void openTab() {
		tab = start(MainGroupActivity.class, new Intent(app(), MainGroupActivity.class)).getLocalActivityManager().getActivity("houseNewBtn");
	}

	/**
	 * The list is the first child of houseBody; tests compare it by identity to tell whether a
	 * city pick rebuilt it.
	 */
	private ListView list() {
		return (ListView) ((ViewGroup) tab.findViewById(R.id.houseBody)).getChildAt(0);
	}

	/**
	 * Asks the adapter for a fresh view with no recycled view, so the row reflects the data at
	 * that position now.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String title(int position) {
		return text(position, R.id.listTittle);
	}

	private void tapRow(int position) {
		list().performItemClick(row(position), position, 0);
		runTasks();
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
		runTasks();
	}

	/**
	 * The carousel lives inside row 0, which is a header only on tabs that have ads; on 全部 row 0
	 * is a community.
	 */
	private ScrollViewGroup carousel() {
		return (ScrollViewGroup) row(0).findViewById(R.id.myViewGroup);
	}

	/** Down at x0, one move, up at x1: a tap when they are equal, else a quick swipe (a fling). */
	private void touchAd(int page, int x0, int x1) {
		// Events go to the page view itself with the move halfway. 250 to 50 travels 200 pixels in
		// 40 ms and counts as a fling, while equal x values keep the finger still and count as a
		// tap.
		View ad = carousel().getChildAt(page);
		long t = SystemClock.uptimeMillis();
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 50, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 50, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 50, 0));
	}

	private int dot(int i) {
		ViewGroup dots = (ViewGroup) row(0).findViewById(R.id.pageControl);
		return resId(dots.getChildAt(i));
	}

	private static int resId(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** How Robolectric says the drawable's bitmap was made. */
	private static String made(Drawable d) {
		return shadowOf(((BitmapDrawable) d).getBitmap()).getDescription();
	}

	@Test
	public void newHouseJob() {
		openTab();
		// 热销 (salestatus 2): the second half of the ads, 10 rows, 查看更多...
		assertEquals(12, list().getAdapter().getCount());
		assertEquals("天河雅苑", title(1));
		assertEquals("18500元", text(1, R.id.listDate));
		assertEquals("天河简介", text(1, R.id.listContent));
		assertEquals(R.drawable.flag360, resId(row(1).findViewById(R.id.listImage)));
		assertEquals(R.drawable.flag360_none, resId(row(2).findViewById(R.id.listImage)));
		assertEquals("查看更多...", ((TextView) row(11)).getText().toString());

		// The carousel: ads 3 and 4, one dot each; fetched images replace the placeholders
		ScrollViewGroup ads = carousel();
		assertEquals(2, ads.getChildCount());
		// A description without drawable/ means the page's picture no longer comes from a
		// resource, so the fetched image replaced the placeholder. The row image is checked on its
		// background instead.
		assertFalse(made(((ImageView) ads.getChildAt(0)).getDrawable()).contains("drawable/"));
		assertTrue(made(row(1).findViewById(R.id.listImage).getBackground()).contains("scaled to 100 x 100"));
		assertEquals(R.drawable.page_indicator_focused, dot(0));
		assertEquals(R.drawable.page_indicator, dot(1));

		// A swipe to the left: page 2 and its dot; a tap there opens ad 4
		touchAd(0, 250, 50);
		assertEquals(R.drawable.page_indicator, dot(0));
		assertEquals(R.drawable.page_indicator_focused, dot(1));
		touchAd(1, 100, 100);
		Intent web = nextStarted();
		assertEquals("com.dralaren.estate.components.WebGroupActivity", web.getComponent().getClassName());
		assertEquals("http://www.estate-app.example/pages/ad.html?city=7&n=4", web.getStringExtra("url"));
		assertEquals("广州装修优惠", web.getStringExtra("title"));

		// 预售: ads 1-2 over the odd communities; 全部: no header, every community
		click(R.id.presoldBtn);
		assertEquals(12, list().getAdapter().getCount());
		assertEquals("珠江花园", title(1));
		touchAd(0, 100, 100);
		assertEquals("http://www.estate-app.example/pages/ad.html?city=7&n=1", nextStarted().getStringExtra("url"));
		click(R.id.allsoldBtn);
		// 11 rows: no header, ten communities at 0 to 9 and the footer at 10, which is why 珠江花园
		// moves from position 1 to 0.
		assertEquals(11, list().getAdapter().getCount());
		assertEquals("珠江花园", title(0));
		assertEquals("天河雅苑", title(1));

		// A row opens its details
		tapRow(1);
		// Each field of row 1 travels as its own extra. The int extras are read with default 0, so
		// a missing one fails the equality.
		Intent detail = nextStarted();
		assertEquals(DetailGroupActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("天河雅苑", detail.getStringExtra("xiaoquName"));
		assertEquals(25142, detail.getIntExtra("xiaoquid", 0));
		assertEquals("http://img.estate.example/pics/c2.jpg", detail.getStringExtra("listImagePath"));
		assertEquals("天河简介", detail.getStringExtra("listContent"));
		assertEquals(18500, detail.getIntExtra("listDate", 0));
		assertEquals(2, detail.getIntExtra("360num", 0));
		assertEquals(2, detail.getIntExtra("salestatus", 0));
		assertEquals(23.131, detail.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.339, detail.getDoubleExtra("lng", 0), 1e-9);

		// Back asks to quit
		assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("是否确认退出天下楼盘吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newHouseMoreRowsThenTheEnd() {
		openTab();
		// 热销 (12 rows): the header shifts the 查看更多... row to position 11
		tapRow(11);
		assertEquals(14, list().getAdapter().getCount());
		assertEquals("塔景苑", title(12));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A further footer tap finds no more rows: the count stays 14 and the 到底啦！ dialog is shown
		// instead.
		tapRow(13);
		assertEquals(14, list().getAdapter().getCount());
		assertEquals("到底啦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// 全部 has no header: 查看更多... is the last position
		click(R.id.allsoldBtn);
		// On 全部 the footer is at 10; the next page brings ten rows, so 21 = 20 communities +
		// footer.
		tapRow(10);
		assertEquals(21, list().getAdapter().getCount());
		assertEquals("锦城花园", title(15));
	}

	@Test
	public void newHouseCitySwitch() {
		openTab();
		tab.findViewById(R.id.cityTab).performClick();
		Intent pick = nextStarted();
		assertEquals(FieldSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(4, pick.getIntExtra("cityID", 0));

		// 深圳市, picked in the city list: its communities and ads, on every tab
		FieldSelectActivity cities = start(FieldSelectActivity.class, pick);
		ListView rows = (ListView) ((ViewGroup) cities.findViewById(R.id.webBody)).getChildAt(0);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		// The picker's own result code and intent are handed to the tab as if the picker had
		// finished; runTasks then lets the reload for the new city complete.
		shadowOf(tab).receiveResult(pick, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		runTasks();
		assertEquals("深圳市", ((TextView) tab.findViewById(R.id.cityTab)).getText().toString());
		assertEquals(8, ((MyApplication) app()).getCityId());
		// For 深圳市 the 热销 tab holds only the header, one community and the footer.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("福田雅苑", title(1));
		touchAd(0, 100, 100);
		assertEquals("http://www.estate-app.example/pages/ad.html?city=8&n=3", nextStarted().getStringExtra("url"));
		click(R.id.presoldBtn);
		assertEquals("香蜜湖花园", title(1));
		assertEquals("待定", text(2, R.id.listDate));
		tapRow(2);
		assertEquals(26003, nextStarted().getIntExtra("xiaoquid", 0));

		// The city it already shows: nothing reloads
		ListView before = list();
		tab.findViewById(R.id.cityTab).performClick();
		pick = nextStarted();
		// Result code 100 with fieldID and fieldName is the result shape the tab accepts, the same
		// one pickCity delivers. Sending the city already shown must keep the same list instance.
		shadowOf(tab).receiveResult(pick, 100, new Intent().putExtra("fieldID", 8).putExtra("fieldName", "深圳市"));
		runTasks();
		assertSame(before, list());
	}

	/** The city picker opened from the city button comes back with this city. */
	private void pickCity(int id, String name) {
		tab.findViewById(R.id.cityTab).performClick();
		shadowOf(tab).receiveResult(nextStarted(), 100, new Intent().putExtra("fieldID", id).putExtra("fieldName", name));
		runTasks();
	}

	@Test
	public void newHouseCityWithoutAdsThenAnother() {
		openTab();
		pickCity(10, "东莞市"); // the backend has no ads there
		pickCity(8, "深圳市");
		assertEquals("福田雅苑", title(1));
	}

	@Test
	public void newHouseFailedAdPictureKeepsItsPlaceholderUsable() throws Exception {
		// Reading the cached file of the first ad throws, so that picture's load fails. The check
		// below is that the placeholder bitmap left on page 0 has not been recycled.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(
				FilesTool.cacheFile("http://img.estate.example/ads/ad1.jpg", "/sdcard/estate/"), () -> {
					throw new IllegalStateException("unreadable");
				});
		openTab();
		pickCity(8, "深圳市");
		click(R.id.presoldBtn);
		assertFalse(((BitmapDrawable) ((ImageView) carousel().getChildAt(0)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void newHouseEachTabGoesOnFromItsPage() {
		openTab();
		// a failed page keeps the rows; the next tap asks for that page again
		server.stop();
		tapRow(11);
		assertEquals(12, list().getAdapter().getCount());
		assertEquals("查看更多...", ((TextView) row(11)).getText().toString());
		server = BackendServer.start();
		tapRow(11);
		assertEquals("塔景苑", title(12));
		// the city picker left without a pick, then 预售 and back: page 3, the end
		tab.findViewById(R.id.cityTab).performClick();
		nextStarted();
		click(R.id.presoldBtn);
		click(R.id.hotsoldBtn);
		tapRow(13);
		assertEquals(14, list().getAdapter().getCount());
	}
}
