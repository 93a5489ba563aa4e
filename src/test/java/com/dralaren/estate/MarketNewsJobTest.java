/*
 * Tests tab 楼市. marketTab writes a settings file for any city but 7, clicks the market button, and
 * returns the embedded activity registered as houseMarketBtn plus the city id. Each sub-tab (推荐,
 * 头条, 热点) pages through the 查看更多... footer and keeps its own loaded rows and page number.
 * Switching back therefore shows the cache without a request, and the next footer tap continues
 * from that tab's last page. A failed page keeps the rows, so a retry loads the same page.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dralaren.estate.components.WebGroupActivity;

import stubserver.BackendServer;

/** Tab 楼市 of the main screen. */
public class MarketNewsJobTest extends AppTestCase {

	private HouseMarketGroupActivity marketTab(String cityId) throws Exception {
		// Any city but 7 is written to setting.cfg before the main screen starts, so the tab opens
		// for that city.
		if (!cityId.equals("7")) {
			Properties p = new Properties();
			p.put("userName", "张三");
			p.put("cityName", "深圳市");
			p.put("cityId", cityId);
			p.put("deviceId", "13800000000");
			FileOutputStream out = app().openFileOutput("setting.cfg", 0);
			p.store(out, null);
			out.close();
		}
		MainGroupActivity main = start(MainGroupActivity.class, new Intent(app(), MainGroupActivity.class));
		main.findViewById(R.id.imgv_housemarket).performClick();
		runTasks();
		// The embedded activity's id ends with the city id, so it must match the settings.
		return (HouseMarketGroupActivity) main.getLocalActivityManager().getActivity("houseMarketBtn" + cityId);
	}

	private static ListView list(HouseMarketGroupActivity tab) {
		return (ListView) ((ViewGroup) tab.findViewById(R.id.houseBody)).getChildAt(0);
	}

	private static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Rows show their title in listContent.
		return ((TextView) row.findViewById(R.id.listContent)).getText().toString();
	}

	@Test
	public void marketTabShowsTheCityTabsAndOpensARowWithShare() throws Exception {
		HouseMarketGroupActivity tab = marketTab("8");
		ListView list = list(tab);
		// 推荐 of city 8: 3 rows and 查看更多..., &quot shown as a space
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(" 推荐1 ", title(list, 0));
		assertEquals("查看更多...", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());

		tab.findViewById(R.id.headlineBtn).performClick();
		runTasks();
		assertEquals("头条2", title(list(tab), 1));
		tab.findViewById(R.id.hotspotBtn).performClick();
		runTasks();
		assertEquals("热点3", title(list(tab), 2));

		// a loaded tab comes back from its cache, no request
		tab.findViewById(R.id.recommendedBtn).performClick();
		// No queued background task proves the cached rows came back without a request.
		assertFalse(bg.hasQueuedTasks());
		assertEquals(" 推荐1 ", title(list(tab), 0));

		list(tab).performItemClick(null, 0, 0);
		Intent web = nextStarted();
		assertEquals(WebGroupActivity.class.getName(), web.getComponent().getClassName());
		// The url carries the city, the kind and the item number; isShareDialog 1 and imgPath go
		// to the web screen for sharing.
		assertEquals("http://www.estate-app.example/pages/news.html?city=8&kind=recommends&n=1", web.getStringExtra("url"));
		assertEquals(" 推荐1 ", web.getStringExtra("title"));
		assertEquals("http://img.estate.example/pics/news2.jpg", web.getStringExtra("imgPath"));
		assertEquals(1, web.getIntExtra("isShareDialog", 0));
	}

	@Test
	public void marketTabPagesOnToTheLastPage() throws Exception {
		HouseMarketGroupActivity tab = marketTab("7");
		// Twenty rows plus the footer; page two adds 5, leaving the footer at position 25.
		assertEquals(21, list(tab).getAdapter().getCount());

		list(tab).performItemClick(null, 20, 0);
		runTasks();
		assertEquals(26, list(tab).getAdapter().getCount());
		// Row 20 is the first row of the new page, where the footer was.
		assertEquals("推荐21", title(list(tab), 20));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The third page is empty: the count stays 26 and the end dialog appears.
		list(tab).performItemClick(null, 25, 0);
		runTasks();
		assertEquals(26, list(tab).getAdapter().getCount());
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("到底啦！", shadowOf(end).getMessage().toString());
	}

	/** The shown list was told of every row its adapter holds. */
	private static void assertInStep(ListView list) {
		// getCount is the ListView's count from its last notification, so it must equal the
		// adapter's.
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	@Test
	public void marketTabKeepsEachTabsRowsAndPage() throws Exception {
		HouseMarketGroupActivity tab = marketTab("7");
		list(tab).performItemClick(null, 20, 0);
		// With only the fetch run and not its UI post, the adapter must not yet have changed
		// behind the list's back.
		bg.runNext();
		assertInStep(list(tab));
		runTasks();
		// Loading 头条 must not disturb 推荐's cached rows or page number.
		tab.findViewById(R.id.headlineBtn).performClick();
		bg.runNext();
		assertInStep(list(tab));
		runTasks();
		// back on 推荐 (2 pages cached) the footer asks for page 3: the end
		tab.findViewById(R.id.recommendedBtn).performClick();
		// Position 25 is 推荐's footer after two pages, so this tap asks for page 3.
		list(tab).performItemClick(null, 25, 0);
		runTasks();
		assertEquals(26, list(tab).getAdapter().getCount());
		assertEquals("到底啦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void marketTabFailedPageKeepsTheRows() throws Exception {
		HouseMarketGroupActivity tab = marketTab("7");
		// Stopping the server makes the page-two request fail.
		server.stop();
		list(tab).performItemClick(null, 20, 0);
		runTasks();
		assertEquals(21, list(tab).getAdapter().getCount());
		// Row 19 is still 推荐20, the last row of page one.
		assertEquals("推荐20", title(list(tab), 19));
		server = BackendServer.start();
		// The same footer position retries page two after the restart.
		list(tab).performItemClick(null, 20, 0);
		runTasks();
		assertEquals("推荐21", title(list(tab), 20));
	}
}
