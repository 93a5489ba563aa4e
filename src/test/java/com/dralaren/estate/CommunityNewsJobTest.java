/*
 * Covers the community news list reached from MoreActivity, and DetailNewsActivity's paging
 * against the stub BackendServer. The list helper takes the ListView at index 0 of a given
 * container. Paging is driven by clicking the last row, the 查看更多... footer, which fetches the next
 * page. The tests check that a short final page is appended, that an empty page shows the 到底啦！
 * dialog, that two fast taps load only one page, and that a failed request leaves rows and footer
 * in place so the next tap retries.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.detail.DetailNewsActivity;

import stubserver.BackendServer;

/** A community's news, from the community's More menu (type 0) → 楼盘新闻. */
public class CommunityNewsJobTest extends AppTestCase {

	private static ListView list(Activity a, int body) {
		return (ListView) ((ViewGroup) a.findViewById(body)).getChildAt(0);
	}

	@Test
	public void moreMenuNewsListsTheCommunityAndOpensARow() {
		// the extras DetailGroupActivity passes to MoreActivity (no type: 0)
		Intent more = new Intent(app(), MoreActivity.class).putExtra("tagid", 3).putExtra("xiaoquid", 25142)
				.putExtra("price", 18000).putExtra("area", 40.0);
		ListView rows = list(start(MoreActivity.class, more), R.id.webBody);
		// Row 2 of MoreActivity's menu is 楼盘新闻; clicking that position opens DetailNewsActivity.
		assertEquals("楼盘新闻", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.tvTitle)).getText().toString());
		rows.performItemClick(null, 2, 0);
		Intent open = nextStarted();
		assertEquals(DetailNewsActivity.class.getName(), open.getComponent().getClassName());

		DetailNewsActivity news = start(DetailNewsActivity.class, open);
		assertEquals("楼盘新闻", ((TextView) news.findViewById(R.id.tv_title)).getText().toString());
		// 25142 has one item, then 查看更多...
		assertEquals(2, list(news, R.id.webBody).getAdapter().getCount());
		list(news, R.id.webBody).performItemClick(null, 0, 0);
		Intent web = nextStarted();
		assertEquals(WebGroupActivity.class.getName(), web.getComponent().getClassName());
		// The url carries the community id and item number n=1, so the first row opens the first
		// item.
		assertEquals("http://www.estate-app.example/pages/news.html?xiaoquid=25142&n=1", web.getStringExtra("url"));
		assertEquals("动态1", web.getStringExtra("title"));
	}

	@Test
	public void communityNewsPagesOnToTheLastPage() {
		DetailNewsActivity news = start(DetailNewsActivity.class,
				new Intent(app(), DetailNewsActivity.class).putExtra("xiaoquid", 25141));
		// 25141 has 12 items: pages of 10, 2, then none
		assertEquals(11, list(news, R.id.webBody).getAdapter().getCount());
		list(news, R.id.webBody).performItemClick(null, 10, 0);
		runTasks();
		assertEquals(13, list(news, R.id.webBody).getAdapter().getCount());
		// No dialog yet: a page that has rows is not the end.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		list(news, R.id.webBody).performItemClick(null, 12, 0);
		runTasks();
		// The empty third page adds nothing, leaving 13 and raising the end dialog.
		assertEquals(13, list(news, R.id.webBody).getAdapter().getCount());
		assertEquals("到底啦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void communityNewsMoreTappedTwiceLoadsOnePageOnTheUiThread() {
		DetailNewsActivity news = start(DetailNewsActivity.class,
				new Intent(app(), DetailNewsActivity.class).putExtra("xiaoquid", 25141));
		ListView rows = list(news, R.id.webBody);
		// Both taps reach the footer before any background work runs; a final count of 13 rather
		// than 15 shows the second tap did not append page two again.
		rows.performItemClick(null, 10, 0);
		rows.performItemClick(null, 10, 0);
		bg.runAll();
		// the list shown is laid out again (as a scroll does) before the page reaches the UI thread
		rows.layout(0, 0, 320, 123);
		runTasks();
		assertEquals(13, list(news, R.id.webBody).getAdapter().getCount());
	}

	@Test
	public void communityNewsFailedPageKeepsTheRowsAndTheNextTapLoadsIt() {
		DetailNewsActivity news = start(DetailNewsActivity.class,
				new Intent(app(), DetailNewsActivity.class).putExtra("xiaoquid", 25141));
		// With the server stopped the page request fails; the 11 rows and the footer text must
		// survive.
		server.stop();
		list(news, R.id.webBody).performItemClick(null, 10, 0);
		runTasks();
		ListView rows = list(news, R.id.webBody);
		assertEquals(11, rows.getAdapter().getCount());
		assertEquals("查看更多...", ((TextView) rows.getAdapter().getView(10, null, rows)).getText().toString());

		server = BackendServer.start();
		// Tapping the same footer after the restart loads page two, so a failure does not use up
		// the page number.
		rows.performItemClick(null, 10, 0);
		runTasks();
		assertEquals(13, list(news, R.id.webBody).getAdapter().getCount());
	}
}
