/*
 * Follows the screens a community's details lead to: DetailRoomActivity's style list, the book
 * list and the paged DetailWebBookActivity, and DetailGallery. touch feeds a five-event gesture to
 * a view and then runs pending tasks, which is how swipes and taps reach BookScrollViewGroup.
 * loaded reads the last url a pager page's WebView was given, so tests can see which pages were
 * loaded lazily. body, reused by other tests, takes the ListView that webBody holds, and the image
 * test watches the cached file through the content resolver to count streams opened and closed.
 */
package com.dralaren.estate;

import static com.dralaren.estate.DetailJobTest.tap;
import static com.dralaren.estate.DetailJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dralaren.estate.components.BookScrollViewGroup;
import com.dralaren.estate.detail.DetailBookListActivity;
import com.dralaren.estate.detail.DetailGallery;
import com.dralaren.estate.detail.DetailRoomActivity;
import com.dralaren.estate.detail.DetailWebBookActivity;
import com.dralaren.estate.utils.FilesTool;
import com.github.droidfu.widgets.WebImageView;

/** What a community's details open (户型, 楼书, the photo), with the extras it passes. */
public class DetailPagesJobTest extends AppTestCase {

	static ListView body(Activity a) {
		return (ListView) ((LinearLayout) a.findViewById(R.id.webBody)).getChildAt(0);
	}

	/** A finger from x0 to x1 (a tap when equal) on view, 20 ms a step. */
	private void touch(View view, float x0, float x1) {
		// Events share downTime t and are 20 ms apart; x moves linearly in four steps, so 300 to
		// 40 gives 300, 235, 170, 105, 40, while y stays at 200.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x0 + (x1 - x0) * i / 4, 200, 0));
		}
		// Running tasks here means work the gesture queued is done before the caller asserts.
		runTasks();
	}

	private static String loaded(ViewGroup pager, int page) {
		// page is the pager's child index; a page that never loaded gives null.
		return shadowOf((WebView) pager.getChildAt(page)).getLastLoadedUrl();
	}

	@Test
	public void roomJobListsStylesWithImagesAndOpensTheirPages() {
		ListView list = body(start(DetailRoomActivity.class, new Intent(app(), DetailRoomActivity.class).putExtra("xiaoquID", 25141)));
		// 25141 has three styles.
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("A户型", text(row, R.id.listTittle));
		// the downloaded picture, scaled, not the placeholder
		assertTrue(shadowOf(((BitmapDrawable) row.findViewById(R.id.listImage).getBackground()).getBitmap()).getDescription().contains("scaled"));
		// Row 1 is B户型: the url carries the id and t=B, and the title is the style name.
		Intent web = tap(list, 1);
		assertEquals("com.dralaren.estate.components.WebGroupActivity", web.getComponent().getClassName());
		assertEquals("http://www.estate-app.example/pages/style.html?id=25141&t=B B户型", web.getStringExtra("url") + " " + web.getStringExtra("title"));
	}

	@Test
	public void roomJobClosesEveryImageItOpens() throws Exception {
		String url = "http://img.estate.example/pics/style1.jpg";
		Uri uri = FilesTool.cacheFile(url, "/sdcard/estate/");
		// The bytes are read straight from the cached file's path, so the supplier serves the same
		// picture the loader would find.
		byte[] png = Files.readAllBytes(Paths.get(uri.getPath()));
		// opened[0] counts streams handed out and opened[1] counts close calls on them.
		int[] opened = new int[2];
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			opened[0]++;
			return new ByteArrayInputStream(png) {
				@Override
				public void close() {
					opened[1]++;
				}
			};
		});
		start(DetailRoomActivity.class, new Intent(app(), DetailRoomActivity.class).putExtra("xiaoquID", 25141));
		// Equal counts mean the image loader closes each stream it opens.
		assertEquals("1 opened, 1 closed", opened[0] + " opened, " + opened[1] + " closed");
	}

	@Test
	public void bookJobClosedBeforeItsFirstScrollAndAPagerWithoutRootTakeATap() {
		String page = "http://www.estate-app.example/pages/book%d.html?id=25141";
		Intent intent = new Intent(app(), DetailWebBookActivity.class).putExtra("title", "珠江花园")
				.putExtra("urls", new String[] { String.format(page, 1), String.format(page, 2) });
		// a quick back before the first scroll is handled
		Robolectric.buildActivity(DetailWebBookActivity.class, intent).setup().pause().stop().destroy();
		// The activity was built and destroyed without any scroll; runTasks then runs work it
		// posted after destroy, and the test passes only if that work tolerates the finished
		// activity.
		runTasks();

		// a pager from the context-only constructor has no root for the top bar
		BookScrollViewGroup pager = new BookScrollViewGroup(start(DetailWebBookActivity.class, intent));
		// The pager needs a size before touch, so a tap at x 100 lands inside it.
		pager.layout(0, 0, 320, 470);
		touch(pager, 100, 100);
		// computeScroll settles any pending scroll; a tap must leave scrollX at 0.
		pager.computeScroll();
		assertEquals(0, pager.getScrollX());
	}

	@Test
	public void bookJobOpensTheChapterSwipesAndTogglesTheTopBar() {
		Intent intent = new Intent(app(), DetailBookListActivity.class).putExtra("title", "珠江花园").putExtra("xiaoquId", 25141);
		ListView chapters = body(start(DetailBookListActivity.class, intent));
		// Four chapters; tapping the third starts the book at index 2.
		assertEquals(4, chapters.getCount());
		DetailWebBookActivity book = start(DetailWebBookActivity.class, tap(chapters, 2));
		ViewGroup root = (ViewGroup) ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
		// The pager is the root's first child; the top bar looked for later lives elsewhere under
		// root.
		ViewGroup pager = (ViewGroup) root.getChildAt(0);
		assertEquals(4, pager.getChildCount());
		String page = "http://www.estate-app.example/pages/book%d.html?id=25141";
		// Only the chosen page is loaded: chapter 3 sits at index 2, and page 0 has no url yet.
		assertEquals(String.format(page, 3), loaded(pager, 2));
		assertNull(loaded(pager, 0));

		// A left swipe from 300 to 40 moves to the next page, which then loads chapter 4.
		touch(pager.getChildAt(2), 300, 40);
		assertEquals(String.format(page, 4), loaded(pager, 3));

		// a tap shows the top bar with the title, a later one hides it; its back button closes
		touch(pager.getChildAt(3), 100, 100);
		assertTrue(findText(root, "珠江花园").isShown());
		// The main looper is advanced a second between taps so delayed work from each toggle has
		// run before the next one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(pager.getChildAt(3), 100, 100);
		// null means the title view has left root altogether, not merely been hidden.
		assertNull(findText(root, "珠江花园"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A third tap shows the bar again so its back button can be clicked.
		touch(pager.getChildAt(3), 100, 100);
		root.findViewById(R.id.btnBack).performClick();
		assertTrue(book.isFinishing());
	}

	@Test
	public void galleryJobThumbnailTapShowsThatPageWithTheFullImage() {
		String[] album = { "http://img.estate.example/album/p1.jpg", "http://img.estate.example/album/p2.jpg",
				"http://img.estate.example/album/p3.jpg" };
		DetailGallery a = start(DetailGallery.class, new Intent(app(), DetailGallery.class).putExtra("imgUrls", album));
		Gallery thumbs = (Gallery) a.findViewById(R.id.gg);
		ViewGroup big = (ViewGroup) a.findViewById(R.id.bb);
		View thumb = thumbs.getAdapter().getView(2, null, thumbs);
		// Thumbnails load the picture's url with .thumb.jpg appended.
		assertEquals(album[2] + ".thumb.jpg", ((WebImageView) thumb.findViewById(R.id.bar_img)).getImageUrl());

		// Position 2 and id 2 pick the third picture.
		thumbs.performItemClick(thumb, 2, 2);
		runTasks();
		// Two seconds of looper time let the tap's posted work and image loads finish before the
		// draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the pager scrolls as it is drawn
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		// The width must be non-zero, or the scroll check below would pass trivially at 0.
		assertTrue(big.getWidth() > 0);
		// Page 2 starts two widths in, so scrollX is 2 × width.
		assertEquals(2 * big.getWidth(), big.getScrollX());
		// the full image: 320 px wide, its thumbnail 120
		WebImageView third = (WebImageView) big.getChildAt(2);
		// The big page uses the full url, without the thumbnail suffix.
		assertEquals(album[2], third.getImageUrl());
		// An intrinsic width of 320 tells the full image apart from a 120 px thumbnail.
		assertEquals(320, third.getDrawable().getIntrinsicWidth());
	}
}
