/*
 * Starts LaunchActivity and asks the MyProgressDialog singleton for a dialog of each
 * ProgressDialogType. It checks each dialog's message or frame animation and its window size. The
 * expected sizes are design values scaled by 320 / 480, so 180 gives 120, 260 gives 173 and 336
 * gives 224.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;

import com.dralaren.estate.components.MyProgressDialog;
import com.dralaren.estate.components.ProgressDialogType;
import com.dralaren.estate.utils.MyApplication;

/** The loading dialog factory, called from a screen of the app (the splash records the width). */
public class ProgressDialogJobTest extends AppTestCase {

	/**
	 * The frame animation is not yet running when the dialog is returned and starts within 100 ms
	 * of main-looper time. The dialog is dismissed before the next type is requested.
	 */
	private AnimationDrawable frames(Dialog dialog, int count) {
		AnimationDrawable anim = (AnimationDrawable) ((ImageView) dialog.findViewById(R.id.circleImage)).getBackground();
		assertEquals(count, anim.getNumberOfFrames());
		assertFalse(anim.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(anim.isRunning());
		assertEquals(320 * 180 / 480, dialog.getWindow().getAttributes().width);
		dialog.dismiss();
		return anim;
	}

	@Test
	public void progressDialogFactoryGivesEachType() {
		LaunchActivity activity = start(LaunchActivity.class, new Intent());
		MyProgressDialog factory = MyProgressDialog.getMyProgressDialog();

		// The common type comes back unshown and the caller must show it, unlike the bold type
		// below, which is already showing when returned.
		ProgressDialog common = (ProgressDialog) factory.getProgressDialog(activity, ProgressDialogType.COMMONTYPE);
		common.show();
		assertEquals("加载中，请稍后 . . .", shadowOf(common).getMessage().toString());

		Dialog bold = factory.getProgressDialog(activity, ProgressDialogType.BOLDCIRCLETYPE);
		assertTrue(bold.isShowing());
		ImageView circle = (ImageView) bold.findViewById(R.id.circleImage);
		assertEquals(R.drawable.progressdialog_boldcircle, shadowOf(circle.getDrawable()).getCreatedFromResId());
		// -1 is Animation.INFINITE: the circle keeps spinning until the dialog is dismissed.
		assertEquals(-1, circle.getAnimation().getRepeatCount());
		assertEquals(320 * 260 / 480, bold.getWindow().getAttributes().width);
		assertEquals(320 * 336 / 480, bold.getWindow().getAttributes().height);
		bold.dismiss();

		frames(factory.getProgressDialog(activity, ProgressDialogType.RECTCIRCLETYPE), 12);
		// MyApplication keeps the first frames it decoded; type 13's own frames need a fresh set.
		((MyApplication) app()).clearLoadingFrames();
		frames(factory.getProgressDialog(activity, ProgressDialogType.SMARTTYPE), 8);
	}
}
