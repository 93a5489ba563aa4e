/*
 * Exercises the house search: the form as a tab of MainGroupActivity or as
 * HouseSearchGroupActivity alone, and the pickers it opens. It also checks the intent it passes to
 * SearchResultActivity and that screen's paging, filters, empty result and taps. Pickers are
 * driven for real and their result is fed back to the form with receiveResult, so the form sees
 * what a user's pick would give. Result lists end in a footer row, which titles() leaves out.
 * Tapping the footer loads the next page, and stopping the server makes that load fail.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dralaren.estate.detail.DetailGroupActivity;

import stubserver.BackendServer;

/** Tab 查找楼盘 and its results. */
public class SearchJobTest extends AppTestCase {

	private static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.webBody)).getChildAt(0);
	}

	/**
	 * Hands a freshly built row to performItemClick, which calls the item listener with no touch
	 * at all, so a disabled list does not stop it.
	 */
	private static void tapRow(Activity a, int position) {
		ListView list = list(a);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Taps the form's button and, in the picker it opens, row position; returns the picker's intent. */
	private Intent pick(Activity form, int button, int position) {
		form.findViewById(button).performClick();
		Intent picker = nextStarted();
		FieldSelectActivity fields = start(FieldSelectActivity.class, picker);
		tapRow(fields, position);
		shadowOf(form).receiveResult(picker, shadowOf(fields).getResultCode(), shadowOf(fields).getResultIntent());
		return picker;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Intent search(Activity form) {
		form.findViewById(R.id.searchBtn).performClick();
		Intent results = nextStarted();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		return results;
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static List<String> titles(Activity a) {
		ListView list = list(a);
		List<String> titles = new ArrayList<String>();
		// Stops one short of the count to leave out the final footer or message row.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			titles.add(rowText(list, i, R.id.listTittle));
		}
		return titles;
	}

	@Test
	public void searchJob() {
		MainGroupActivity main = start(MainGroupActivity.class, new Intent(app(), MainGroupActivity.class));
		main.findViewById(R.id.imgv_housesearch).performClick();
		runTasks();
		Activity form = main.getLocalActivityManager().getActivity("houseSearchBtn");

		assertEquals(4, pick(form, R.id.cityName, 0).getIntExtra("cityID", 0));
		Intent districts = pick(form, R.id.areaName, 1);
		// The district picker gets the picked city's id and hasAll 1, which puts 全部 first; the
		// town picker then gets the picked district's id, 701.
		assertEquals(7, districts.getIntExtra("cityID", 0));
		assertEquals(1, districts.getIntExtra("hasAll", 0));
		assertEquals(701, pick(form, R.id.townName, 2).getIntExtra("cityID", 0));
		pick(form, R.id.price, 4);
		pick(form, R.id.roomType, 3);
		assertEquals(Arrays.asList("广州市", "天河区", "石牌", "20000以内", "3房"), Arrays.asList(text(form, R.id.cityName),
				text(form, R.id.areaName), text(form, R.id.townName), text(form, R.id.price), text(form, R.id.roomType)));

		Intent intent = search(form);
		assertEquals(7, intent.getIntExtra("cityID", 0));
		assertEquals(701, intent.getIntExtra("areaID", 0));
		// The intent carries the ids of the picked rows and 20000 for the 20000以内 bucket; keyword
		// is an empty string, not null.
		assertEquals(7012, intent.getIntExtra("townID", 0));
		assertEquals(20000, intent.getIntExtra("tprice", 0));
		assertEquals(3, intent.getIntExtra("roomType", 0));
		assertEquals("", intent.getStringExtra("keyword"));

		SearchResultActivity result = start(SearchResultActivity.class, intent);
		assertEquals(Arrays.asList("天河雅苑", "富力盈都"), titles(result));
		assertEquals("15000元", rowText(list(result), 1, R.id.listDate));
		tapRow(result, 1);
		Intent detail = nextStarted();
		assertEquals(DetailGroupActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("富力盈都", detail.getStringExtra("xiaoquName"));
		assertEquals(25146, detail.getIntExtra("xiaoquid", 0));
		assertEquals("http://img.estate.example/pics/c2.jpg", detail.getStringExtra("listImagePath"));
		assertEquals("富力简介", detail.getStringExtra("listContent"));
		assertEquals(15000, detail.getIntExtra("listDate", 0));
		assertEquals(3, detail.getIntExtra("360num", 0));
		assertEquals(2, detail.getIntExtra("salestatus", 0));
		assertEquals(23.127, detail.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.351, detail.getDoubleExtra("lng", 0), 1e-9);
	}

	@Test
	public void searchFormCityResetsDistrictAndTown() {
		HouseSearchGroupActivity form = start(HouseSearchGroupActivity.class, new Intent(app(), HouseSearchGroupActivity.class));
		// No district yet: the town picker stays shut
		form.findViewById(R.id.townName).performClick();
		assertNull(nextStarted());

		pick(form, R.id.areaName, 2);
		pick(form, R.id.townName, 1);
		assertEquals("北京路", text(form, R.id.townName));
		// Picking a new city puts district and town back to 全部 and shuts the town picker again.
		pick(form, R.id.cityName, 1);
		assertEquals("深圳市", text(form, R.id.cityName));
		assertEquals("全部", text(form, R.id.areaName));
		assertEquals("全部", text(form, R.id.townName));
		form.findViewById(R.id.townName).performClick();
		assertNull(nextStarted());
		Intent intent = search(form);
		assertEquals(8, intent.getIntExtra("cityID", 0));
		// Defaults of −1 show the extras are present and set to 0 for 全部.
		assertEquals(0, intent.getIntExtra("areaID", -1));
		assertEquals(0, intent.getIntExtra("townID", -1));
		// The new city's districts, 全部 first
		form.findViewById(R.id.areaName).performClick();
		ListView districts = list(start(FieldSelectActivity.class, nextStarted()));
		assertEquals(3, districts.getAdapter().getCount());
		assertEquals("全部", rowText(districts, 0, R.id.tvTitle));
		assertEquals("福田区", rowText(districts, 1, R.id.tvTitle));
	}

	@Test
	public void searchResultsApplyEachFilter() {
		// The top bucket (3000000) asks for 50000 and up, with no upper bound
		SearchResultActivity top = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7).putExtra("tprice", 3000000));
		assertEquals(Arrays.asList("惠福名苑", "星汇园", "署前御景"), titles(top));
		// A Chinese keyword, as typed in the form
		HouseSearchGroupActivity form = start(HouseSearchGroupActivity.class, new Intent(app(), HouseSearchGroupActivity.class));
		((EditText) form.findViewById(R.id.xiaoquName)).setText("花园");
		// Six names containing 花园; searchKeywordWithASpace expects the same count for "花园 " with a
		// trailing space.
		assertEquals(Arrays.asList("珠江花园", "骏景花园", "东风花园", "锦城花园", "金亚花园", "羊城花园"),
				titles(start(SearchResultActivity.class, search(form))));
	}

	@Test
	public void searchResultsPageToTheEnd() {
		SearchResultActivity result = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7).putExtra("keyword", ""));
		// Ten rows per page: the footer sits at 10, then at 20 after the first load. The second
		// load adds five rows, so 26 = 25 rows + footer, with 花城湾 last at 24.
		tapRow(result, 10);
		runTasks();
		tapRow(result, 20);
		runTasks();
		assertEquals(26, list(result).getAdapter().getCount());
		assertEquals("花城湾", titles(result).get(24));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tapRow(result, 25);
		runTasks();
		assertEquals(26, list(result).getAdapter().getCount());
		assertEquals("到底啦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchWithNoMatchSaysSo() {
		SearchResultActivity result = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7).putExtra("roomType", 21));
		ListView list = list(result);
		// One row only: the no-match message, with no footer. Tapping it neither replaces the list
		// nor starts a screen.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("没找到符合条件的结果", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		tapRow(result, 0);
		runTasks();
		assertSame(list, list(result));
		assertNull(nextStarted());
	}

	@Test
	public void searchKeywordWithASpace() {
		SearchResultActivity result = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7).putExtra("keyword", "花园 "));
		assertEquals(6, titles(result).size());
	}

	/** A finger down and up on the row at position, as the user taps it: a disabled list ignores it. */
	private static void touchRow(ListView list, int position) {
		// Only visible rows are children, so the adapter position is shifted by the first visible
		// position before touching the middle of that row.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int y = (row.getTop() + row.getBottom()) / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
		// ListView handles a tap through posted callbacks, so 300 ms of main-looper time lets the
		// click run before the next touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void searchFooterTappedTwiceLoadsOnce() {
		SearchResultActivity result = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7).putExtra("tprice", 3000000));
		// Both touches land before runTasks, so the second reaches the list while the first load
		// is pending; the three rows must not be duplicated.
		touchRow(list(result), 3);
		touchRow(list(result), 3);
		runTasks();
		assertEquals(Arrays.asList("惠福名苑", "星汇园", "署前御景"), titles(result));
	}

	@Test
	public void searchMoreRowsShowOnlyWhenThePageIsIn() {
		SearchResultActivity result = start(SearchResultActivity.class,
				new Intent(app(), SearchResultActivity.class).putExtra("cityID", 7));
		tapRow(result, 10);
		// While the page loads the adapter holds the rows the list was told of
		bg.runNext();
		assertEquals(list(result).getCount(), list(result).getAdapter().getCount());
		runTasks();
		assertEquals(21, list(result).getAdapter().getCount());
		// A failed page keeps the rows and the footer; the next tap asks for that page again
		server.stop();
		// With the server stopped the load fails and the count stays 21, footer included. After
		// restarting, the same page loads and brings the count to 26.
		tapRow(result, 20);
		runTasks();
		assertEquals(21, list(result).getAdapter().getCount());
		server = BackendServer.start();
		tapRow(result, 20);
		runTasks();
		assertEquals(26, list(result).getAdapter().getCount());
		assertEquals("花城湾", titles(result).get(24));
	}
}
