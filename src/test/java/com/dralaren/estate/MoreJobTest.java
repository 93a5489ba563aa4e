/*
 * Drives MoreActivity through Robolectric in its two setups and checks where each row tap leads by
 * reading the started intent's class, url and title. With extra type 100 the rows open fixed web
 * pages or other screens, and Back asks before finishing. With a community's extras the calculator
 * rows carry its price and area in the query, and Back shows no dialog.
 */
package com.dralaren.estate;

import static com.dralaren.estate.DetailJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More menu, as tab 更多 (type 100) and as a community's more (type 0). */
public class MoreJobTest extends AppTestCase {

	/**
	 * Common prefix of every web address the menu rows are expected to open.
	 */
	private static final String SITE = "http://www.realty-site.example/";
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Joins the short class name, the url extra and the title extra with spaces. A missing extra
	 * prints as null, which is how the settings and favourites rows show apart from web rows.
	 */
	private static String opened(Intent intent) {
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("url") + " " + intent.getStringExtra("title");
	}

	@Test
	public void moreJobTabOpensPagesSettingsAndFavouritesAndBackAsksToQuit() {
		// as MainGroupActivity embeds it
		MoreActivity a = start(MoreActivity.class, new Intent(app(), MoreActivity.class).putExtra("type", 100));
		ListView list = DetailPagesJobTest.body(a);
		assertEquals(".components.WebGroupActivity " + SITE + "mobile/html/jisuan_1.htm 等额本息购房计算器", opened(tap(list, 0)));
		assertEquals(".components.WebGroupActivity " + SITE + "3ghome3d/m_html/about_us.html 关于我们", opened(tap(list, 7)));
		assertEquals(".SettingActivity null null", opened(tap(list, 2)));
		assertEquals(".CollectActivity null null", opened(tap(list, 4)));

		// Back is consumed but does not finish the activity by itself. Only the positive button of
		// the dialog it shows, followed by runTasks, leaves the activity finishing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(a.isFinishing());
	}

	@Test
	public void moreJobOfACommunityCarriesPriceAndAreaAndOpensItsNewsAndForum() {
		// DetailGroupActivity's more button for 珠江花园: area 45000.5 over 300 households
		Intent intent = new Intent(app(), MoreActivity.class).putExtra("tagid", 900).putExtra("xiaoquid", 25141)
				.putExtra("price", 32000).putExtra("area", 45000.5 / 300);
		MoreActivity a = start(MoreActivity.class, intent);
		ListView list = DetailPagesJobTest.body(a);
		// Built from the same double expression as the extra, so the expected text uses Java's own
		// rendering of 45000.5 / 300 (150.0016…) and not a rounded figure.
		String query = ".htm?price=32000&area=" + 45000.5 / 300;
		assertEquals(SITE + "mobile/html/jisuan_1" + query, tap(list, 0).getStringExtra("url"));
		assertEquals(SITE + "mobile/html/jisuan_2" + query, tap(list, 1).getStringExtra("url"));
		Intent news = tap(list, 2);
		assertEquals(".detail.DetailNewsActivity 25141", news.getComponent().getShortClassName() + " " + news.getIntExtra("xiaoquid", 0));
		assertEquals(".components.WebGroupActivity " + SITE + "mobile.php?do=mtagaj&id=900&xiaoquid=25141 小区论坛", opened(tap(list, 3)));
		// no quit question here
		a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
