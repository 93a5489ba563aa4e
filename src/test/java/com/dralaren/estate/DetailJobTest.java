/*
 * Drives DetailGroupActivity with the extras a list row passes, built by open, and checks its
 * header, its tab bodies, the intents its buttons start, the collect state and a failed load. The
 * helpers are shared: text and tap are imported statically by other tests. click runs pending
 * tasks before taking the next started intent, so buttons that load first still report what they
 * opened, and opened reduces an intent to its short class name plus one extra. body returns the
 * current tab content, the first child of detailBody, which is replaced when infoBtn is clicked.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dralaren.estate.detail.DetailGroupActivity;

/** A community's details, opened with the extras the lists pass. */
public class DetailJobTest extends AppTestCase {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps row position of a list; the intent it started. */
	static Intent tap(ListView list, int position) {
		// The row's own view is passed as the clicked view so listeners that read it see real
		// content; the result is null when the tap starts nothing, as the header-row test expects.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(app()).getNextStartedActivity();
	}

	private DetailGroupActivity open(int id, String name, int num360, int price) {
		// The image path cycles c1 to c4 by id, so 25145 gives (25145-25141)%4+1 = 1, c1;
		// salestatus is 1 for odd ids and 2 for even ones.
		Intent row = new Intent(app(), DetailGroupActivity.class).putExtra("xiaoquName", name).putExtra("xiaoquid", id)
				.putExtra("listImagePath", "http://img.estate.example/pics/c" + ((id - 25141) % 4 + 1) + ".jpg")
				.putExtra("listContent", "简介").putExtra("listDate", price).putExtra("360num", num360)
				.putExtra("salestatus", 2 - id % 2).putExtra("lat", 23.1).putExtra("lng", 113.3);
		return start(DetailGroupActivity.class, row);
	}

	/** Clicks v; the intent that started. */
	Intent click(View v) {
		v.performClick();
		runTasks();
		return nextStarted();
	}

	private Intent click(Activity a, int id) {
		return click(a.findViewById(id));
	}

	/** Short class name and the one extra that matters. */
	private static String opened(Intent i, String extra) {
		// getExtras().get returns the extra whatever its type, so int and String extras print
		// alike.
		return i.getComponent().getShortClassName() + " " + i.getExtras().get(extra);
	}

	private static View body(Activity a) {
		return ((LinearLayout) a.findViewById(R.id.detailBody)).getChildAt(0);
	}

	@Test
	public void detailsJobFillsHeaderAndTabsAndOpensWhatItsButtonsName() {
		// num360 2 and price 0: the header shows 待定 in place of a price.
		DetailGroupActivity a = open(25145, "汇景新城", 2, 0);
		assertEquals("汇景新城 住宅 2012-05-05 248次 待定", text(a, R.id.tv_title) + " " + text(a, R.id.houseType) + " "
				+ text(a, R.id.houseTime) + " " + text(a, R.id.scanCount) + " " + text(a, R.id.housePrice));
		// 3 album pictures: badge 3 over the photo
		assertEquals(R.drawable.flag360_3, shadowOf(((ImageView) a.findViewById(R.id.houseImage)).getDrawable()).getCreatedFromResId());

		ListView list = (ListView) body(a);
		assertEquals(2, list.getCount());
		// Two rows here, and row 1 opens See360Activity with the panorama root.
		assertEquals(".see360.See360Activity http://panorama.example/360/demo/811/", opened(tap(list, 1), "urlRoot"));
		a.findViewById(R.id.infoBtn).performClick();
		// After infoBtn the body is the info view, whose phone number ends in the community id.
		assertEquals("020-80025145", text(body(a), R.id.lbPhone));
		assertEquals(".detail.DetailRoomActivity 25145", opened(click(a, R.id.roomBtn), "xiaoquID"));
		String web = ".components.WebGroupActivity http://www.estate-app.example/";
		assertEquals(web + "mobile.php?do=coupons&id=25145", opened(click(a, R.id.discountBtn), "url"));
		assertEquals(web + "communitychart.php?id=25145", opened(click(a, R.id.priceBtn), "url"));
		assertEquals(web + "mobile.php?do=commentaj&idtype=xiaoquid&id=25145", opened(click(a, R.id.imgv_houseshare), "url"));

		a.findViewById(R.id.imgv_housephone).performClick();
		// The call dialog's negative button is the one that dials; click returns the ACTION_DIAL
		// intent it starts.
		Intent call = click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(Intent.ACTION_DIAL + " tel:020-80025145", call.getAction() + " " + call.getDataString());

		Intent more = click(a, R.id.imgv_housemore);
		// MoreActivity gets tag 904, the price as passed (0), and an area of 49000.5 / 460, about
		// 106.5.
		assertEquals(".MoreActivity 904", opened(more, "tagid"));
		assertEquals(0, more.getIntExtra("price", -1));
		assertEquals(49000.5 / 460, more.getDoubleExtra("area", 0), 1e-9);

		a.findViewById(R.id.commentBtn).performClick();
		// The share dialog's btnTenxun starts ShareActivity with type 2 and a message naming the
		// community.
		Intent share = click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnTenxun));
		assertEquals(".share.ShareActivity 2", opened(share, "type"));
		assertTrue(share.getStringExtra("message").contains("汇景新城"));

		Intent gallery = click(a, R.id.houseImage);
		assertEquals(".detail.DetailGallery", gallery.getComponent().getShortClassName());
		// Three image urls, matching the flag360_3 badge asserted above.
		assertEquals(3, gallery.getStringArrayExtra("imgUrls").length);
	}

	@Test
	public void detailsJobCollectShowsCollectedNowAndOnTheNextVisit() {
		DetailGroupActivity a = open(25141, "珠江花园", 1, 32000);
		assertEquals("32000元", text(a, R.id.housePrice));
		// click runs pending tasks, so the save has finished before the label is read.
		click(a, R.id.collectBtn);
		assertEquals("已收藏", text(a, R.id.collectBtn));
		// A second activity for the same id reads the saved state: label 已收藏, and the button
		// disabled so it can't save twice.
		DetailGroupActivity again = open(25141, "珠江花园", 1, 32000);
		assertEquals("已收藏", text(again, R.id.collectBtn));
		assertFalse(again.findViewById(R.id.collectBtn).isEnabled());
		// Another id stays uncollected, so the state is kept per community.
		assertEquals("收藏", text(open(25145, "汇景新城", 2, 0), R.id.collectBtn));
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp")
	public void detailsJobWithout360OnAWideScreenShowsHeaderRowAndWideInfo() {
		DetailGroupActivity a = open(25144, "骏景花园", 0, 24000);
		ListView list = (ListView) body(a);
		// With num360 0 the list has one header view, and tapping position 0, that header, starts
		// nothing.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(null, tap(list, 0));
		// The w600dp qualifier selects the wide info layout when infoBtn swaps the body.
		a.findViewById(R.id.infoBtn).performClick();
		// detail_view2's text is 18sp, detail_view's 14sp
		assertEquals(18f, ((TextView) body(a).findViewById(R.id.lbAddress)).getTextSize(), 0.1f);
	}

	@Test
	public void detailsJobFailedLoadToastsAndCloses() {
		// The load for id 1 fails, so the activity toasts the timeout message and finishes.
		DetailGroupActivity a = open(1, "无此楼盘", 0, 0);
		assertEquals("网络链接超时，请稍后重新浏览！", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
