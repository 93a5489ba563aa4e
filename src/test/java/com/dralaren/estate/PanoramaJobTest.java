/*
 * Builds See360Activity with Robolectric for the panorama under one urlRoot. It checks the room
 * list it loads, the single 1024 x 512 texture of the current room, the turning buttons and
 * auto-rotation. It also checks the map of room spots and the toasts and finishing when pictures
 * fail. open() runs first in most tests: it drains the load with runTasks and checks that the
 * progress bar is then gone. Rotation is read back from the camera after each click.
 */
package com.dralaren.estate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import com.android.panoramagl.PLTexture;
import com.android.panoramagl.structs.PLRotation;
import com.dralaren.estate.see360.See360Activity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.MyApplication;

/** The 360° panorama of a package from a community's 360 list. */
public class PanoramaJobTest extends AppTestCase {

	/**
	 * Kept so the test can drive the later lifecycle steps; destroying the activity leaves the
	 * application's room list null.
	 */
	private ActivityController<See360Activity> controller;
	private See360Activity pano;

	private void open() {
		controller = Robolectric.buildActivity(See360Activity.class, new Intent(app(), See360Activity.class)
				.putExtra("urlRoot", "http://panorama.example/360/demo/810/")).setup();
		pano = controller.get();
		// Looked up before runTasks, since afterwards the bar is removed and findViewById returns
		// null.
		ProgressBar bar = (ProgressBar) pano.findViewById(R.id.progressBar1);
		runTasks();
		assertEquals(3, bar.getProgress());
		assertNull(pano.findViewById(R.id.progressBar1));
	}

	private PLRotation click(int id) {
		pano.findViewById(id).performClick();
		return pano.getCamera().getRotation();
	}

	private static int icon(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	private void tap() {
		long t = SystemClock.uptimeMillis();
		pano.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pano.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/**
	 * Exactly one texture at a time, so a room switch replaces the texture instead of adding one.
	 */
	private PLTexture texture() {
		assertEquals(1, pano.getTextures().size());
		PLTexture t = pano.getTextures().get(0);
		assertEquals(1024, t.getImage().getWidth());
		assertEquals(512, t.getImage().getHeight());
		return t;
	}

	@Test
	public void panoramaShowsTheFirstRoomAndTheButtonsTurnIt() {
		open();
		assertEquals(3, ((MyApplication) app()).getRoomList().size());
		assertEquals(1, pano.currentRoom.getId());
		assertSame(pano.currentRoom.getRoomBMP(), texture().getImage());
		assertNotNull(pano.roomsMap);

		// Each arrow moves 5 degrees and its opposite undoes it: left raises yaw to 5, right
		// brings it back to 0, up lowers pitch to -5.
		assertEquals(5f, click(R.id.ibtn_left).yaw, 0.001f);
		assertEquals(0f, click(R.id.ibtn_right).yaw, 0.001f);
		assertEquals(-5f, click(R.id.ibtn_up).pitch, 0.001f);
		assertEquals(0f, click(R.id.ibtn_down).pitch, 0.001f);

		click(R.id.ibtn_autorun);
		assertEquals(R.drawable.see360_play, icon(pano.findViewById(R.id.ibtn_autorun)));
		float yaw = pano.getCamera().getRotation().yaw;
		// Two frames of auto-rotation add 1 degree in total. A left click then adds its 5, giving
		// yaw + 6, and the autorun icon returns, so the turn also ends auto-rotation.
		pano.drawView();
		pano.drawView();
		assertEquals(yaw + 1f, pano.getCamera().getRotation().yaw, 0.001f);
		assertEquals(yaw + 6f, click(R.id.ibtn_left).yaw, 0.001f);
		assertEquals(R.drawable.see360_autorun_button, icon(pano.findViewById(R.id.ibtn_autorun)));

		View upBar = pano.findViewById(R.id.rl_upbar);
		// A tap on the panorama hides the top bar and the map button together; a second tap shows
		// both again.
		tap();
		assertFalse(upBar.isShown());
		assertFalse(pano.findViewById(R.id.ibtn_map).isShown());
		tap();
		assertTrue(upBar.isShown());
		assertTrue(pano.findViewById(R.id.ibtn_map).isShown());

		pano.findViewById(R.id.ibtn_menuback).performClick();
		assertTrue(pano.isFinishing());
		controller.pause().stop().destroy();
		assertNull(((MyApplication) app()).getRoomList());
	}

	@Test
	public void panoramaMapSpotSwitchesTheRoom() {
		open();
		click(R.id.ibtn_left);
		click(R.id.ibtn_map);
		ViewGroup spots = (ViewGroup) pano.findViewById(R.id.rl_map_bg);
		assertTrue(spots.isShown());
		assertEquals(3, spots.getChildCount());
		assertEquals(R.drawable.active, icon(spots.getChildAt(0)));
		// room 2 at (220,173) in the 320x480 frame; screen 320x470: x * 1.5*320/480 - 4, y * 1.5*470/800 - 4
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spots.getChildAt(1).getLayoutParams();
		// Worked: 220 × 1.5 × 320 / 480 − 4 = 216, and 173 × 1.5 × 470 / 800 − 4 = 148.46,
		// truncated to 148.
		assertEquals(216, lp.leftMargin);
		assertEquals(148, lp.topMargin);
		ViewGroup.LayoutParams mapSize = ((View) spots.getParent()).getLayoutParams();
		// Every spot, margin plus size, must fit inside the map view's own width and height.
		for (int i = 0; i < 3; i++) {
			lp = (RelativeLayout.LayoutParams) spots.getChildAt(i).getLayoutParams();
			assertTrue(lp.leftMargin >= 0 && lp.leftMargin + lp.width <= mapSize.width);
			assertTrue(lp.topMargin >= 0 && lp.topMargin + lp.height <= mapSize.height);
		}

		spots.getChildAt(1).performClick();
		runTasks();
		assertFalse(spots.isShown());
		assertEquals(2, pano.currentRoom.getId());
		assertTrue(pano.currentRoom.getBitmapUrl().endsWith("/810/room2.jpg"));
		assertSame(pano.currentRoom.getRoomBMP(), texture().getImage());
		// The yaw of 5 from the earlier left click is reset to 0 when the new room is shown.
		assertEquals(0f, pano.getCamera().getRotation().yaw, 0.001f);

		click(R.id.ibtn_map);
		spots = (ViewGroup) pano.findViewById(R.id.rl_map_bg);
		assertEquals(R.drawable.active, icon(spots.getChildAt(1)));
		click(R.id.ibtn_map);
		assertFalse(spots.isShown());
	}

	@Test(timeout = 60000)
	public void panoramaFirstLoadFailuresToastAndClose() throws Exception {
		// the first room's cached picture is broken
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String room1 = "http://panorama.example/360/demo/810/room1.jpg";
		Files.write(Paths.get(FilesTool.cacheFile(room1, "/sdcard/estate/").getPath()), new byte[] { 1 });
		See360Activity broken = start(See360Activity.class, new Intent(app(), See360Activity.class));
		FilesTool.deleteCache(room1, "/sdcard/estate/");
		assertTrue(ShadowToast.showedToast("抱歉，内存不足！"));
		assertEquals("网络链接失败，请重试！", ShadowToast.getTextOfLatestToast());
		assertTrue(broken.isFinishing());

		// no room list (the server unreachable): the failure shows, no endless retry
		server.stop();
		assertTrue(start(See360Activity.class, new Intent(app(), See360Activity.class)).isFinishing());
		// Three toasts in all: two from the broken picture and one from the unreachable server.
		// The 60 s timeout fails the test if the second start kept retrying.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void panoramaRoomThatFailsToLoadToastsAndAnotherRoomStillOpens() {
		open();
		// Stopping the server and deleting the cached pictures of rooms 2 and 3 leaves those rooms
		// with no source for their pictures.
		server.stop();
		for (int i = 2; i <= 3; i++) {
			FilesTool.deleteCache("http://panorama.example/360/demo/810/room" + i + ".jpg", "/sdcard/estate/");
		}
		click(R.id.ibtn_map);
		((ViewGroup) pano.findViewById(R.id.rl_map_bg)).getChildAt(1).performClick();
		runTasks();
		assertTrue(ShadowToast.showedToast("抱歉，内存不足！"));
		// Even after the toast, room 2 is current, and the map still switches on to room 3.
		assertEquals(2, pano.currentRoom.getId());

		click(R.id.ibtn_map);
		((ViewGroup) pano.findViewById(R.id.rl_map_bg)).getChildAt(2).performClick();
		runTasks();
		assertEquals(3, pano.currentRoom.getId());
	}

	@Test
	public void panoramaPitchStaysWithinFifteenDegrees() {
		open();
		// Four ups would reach −20 but pitch stops at −15; seven downs from there would reach 20
		// but stop at 15.
		for (int i = 0; i < 4; i++) {
			click(R.id.ibtn_up);
		}
		assertEquals(-15f, pano.getCamera().getRotation().pitch, 0.001f);
		for (int i = 0; i < 7; i++) {
			click(R.id.ibtn_down);
		}
		assertEquals(15f, pano.getCamera().getRotation().pitch, 0.001f);
	}
}
