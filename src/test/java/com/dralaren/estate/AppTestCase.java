/*
 * Base for Robolectric tests: setUpHost starts the stub backend and replaces AsyncTask's executor
 * and the sdk-sandbox feature flags before each test, and tearDownHost puts them back. Tests start
 * activities with start, which runs setup and then drains background and main-thread work, so
 * anything AsyncTasks show is in place when it returns. findText and nextStarted let a test find a
 * shown label and the activity a click launched.
 */
package com.dralaren.estate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * The host's part for every test: the backend stub server up, AsyncTasks on a paused executor
 * the test runs, READ_PHONE_STATE granted (an old-target install grants it) and the sdk-sandbox
 * flag off so ActivityGroup can embed its children.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendServer server;
	protected PausedExecutorService bg;
	/**
	 * FEATURE_FLAGS as it was before the test; tearDownHost restores it so later tests see the
	 * original flags.
	 */
	private Object savedFlags;

	@Before
	public void setUpHost() {
		server = BackendServer.start();
		bg = new PausedExecutorService();
		// AsyncTask work now waits in bg until runTasks runs it; none of it runs on its own.
		ShadowPausedAsyncTask.overrideExecutor(bg);
		savedFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// Wraps the real flag values and overrides only the one flag.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDownHost() {
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", savedFlags);
		bg.shutdown();
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs background work and the main looper until neither has anything left. */
	protected void runTasks() {
		// Alternates because each side can queue work for the other: a task posts its result to
		// the main looper, and onPostExecute may start another task. The loop ends after a pass in
		// which bg ran nothing.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (bg.runAll() > 0);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity to resumed, so tasks from onCreate are queued before runTasks
		// drains them.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		runTasks();
		return activity;
	}

	/** The next activity the app started, from any activity. */
	protected Intent nextStarted() {
		// Each call takes one intent off the queue; null when none is left.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The first view below root showing exactly text, or null. */
	protected static View findText(View root, String text) {
		// The whole text must match; the search is depth-first, so the first match in child order
		// wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
