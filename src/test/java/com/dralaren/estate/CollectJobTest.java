/*
 * Exercises the favourites screen against a list written in setUp through FilesTool.saveData, so
 * every test starts with two communities stored in the same map shape DetailGroupActivity saves.
 * Each test opens CollectActivity afresh and reads its ListView through DetailPagesJobTest.body.
 * Reopening after a delete proves the removal was written back to storage, not just to the
 * adapter. The last test races a delete against the background image load by blocking the first
 * picture's stream on a latch, so the order of its steps is what it checks.
 */
package com.dralaren.estate;

import static com.dralaren.estate.DetailJobTest.tap;
import static com.dralaren.estate.DetailJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.dralaren.estate.utils.FilesTool;

/** The favourites, opened from More → 楼盘收藏 (no extras). */
public class CollectJobTest extends AppTestCase {

	/** 珠江花园 and 汇景新城 saved as DetailGroupActivity's collect button saves them. */
	@Before
	public void saveTwo() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each row is {xiaoquid, name, listDate}; a listDate of 0 is what the list later shows as
		// 待定, as the delete test reads for 汇景新城.
		for (Object[] c : new Object[][] { { 25141, "珠江花园", 32000 }, { 25145, "汇景新城", 0 } }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("xiaoquName", c[1]);
			item.put("xiaoquid", c[0]);
			item.put("listImagePath", "http://img.estate.example/pics/c1.jpg");
			item.put("listContent", "简介");
			item.put("listDate", c[2]);
			item.put("360num", 1);
			list.add(item);
		}
		// Asserting the save succeeded keeps a failed write from surfacing later as a puzzling row
		// count.
		assertTrue(FilesTool.saveData(app(), list));
	}

	private ListView open() {
		return DetailPagesJobTest.body(start(CollectActivity.class, new Intent(app(), CollectActivity.class)));
	}

	@Test
	public void collectJobListsTheSavedCommunitiesWithImagesAndOpensOne() {
		ListView list = open();
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is the first saved item, so the list keeps the saved order; the price 32000 is
		// shown with the 元 suffix.
		assertEquals("珠江花园 32000元", text(row, R.id.listTittle) + " " + text(row, R.id.listDate));
		// the downloaded picture, scaled, not the placeholder
		assertTrue(shadowOf(((BitmapDrawable) row.findViewById(R.id.listImage).getBackground()).getBitmap()).getDescription().contains("scaled"));
		Intent detail = tap(list, 1);
		assertEquals("com.dralaren.estate.detail.DetailGroupActivity", detail.getComponent().getClassName());
		assertEquals("25145 汇景新城", detail.getIntExtra("xiaoquid", 0) + " " + detail.getStringExtra("xiaoquName"));
	}

	@Test
	public void collectJobDeleteRemovesTheRowAndRewritesTheSavedList() {
		ListView list = open();
		// listRight is the row's delete control; clicking it on row 0 removes 珠江花园.
		list.getAdapter().getView(0, null, list).findViewById(R.id.listRight).performClick();
		assertEquals(1, list.getCount());
		// A fresh activity reads storage again, so a count of 1 here means the shortened list was
		// saved.
		ListView again = open();
		assertEquals(1, again.getCount());
		View row = again.getAdapter().getView(0, null, again);
		assertEquals("汇景新城 待定", text(row, R.id.listTittle) + " " + text(row, R.id.listDate));
	}

	@Test
	public void collectJobDeleteWhileImagesLoad() throws Exception {
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class, new Intent(app(), CollectActivity.class)).setup().get();
		// One background task and the main looper's pending messages run here, so the task the
		// images thread runs next is the picture load that the supplier below blocks.
		bg.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		// The image task holds at the first picture while the user deletes a row
		CountDownLatch opened = new CountDownLatch(1), deleted = new CountDownLatch(1);
		// The supplier signals opened when the cached picture is read and then waits for deleted,
		// holding the image task mid-load until the row is gone; returning null gives the loader
		// no stream.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(FilesTool.cacheFile("http://img.estate.example/pics/c1.jpg", "/sdcard/estate/"), () -> {
			opened.countDown();
			try {
				deleted.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
		// The other thread can't fail the test itself, so any throwable it hits is kept in this
		// array and checked after join.
		Throwable[] thrown = new Throwable[1];
		Thread images = new Thread(() -> {
			try {
				bg.runNext();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		images.start();
		// Waiting on opened makes sure the delete happens while the image task is inside its read.
		opened.await();
		ListView list = DetailPagesJobTest.body(a);
		list.getAdapter().getView(0, null, list).findViewById(R.id.listRight).performClick();
		deleted.countDown();
		images.join();
		assertNull(thrown[0]);
		// runTasks delivers whatever the image task posted back; the list must still hold exactly
		// one row afterwards.
		runTasks();
		assertEquals(1, list.getCount());
	}
}
