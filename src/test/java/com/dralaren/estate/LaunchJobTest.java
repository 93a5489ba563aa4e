/*
 * Starts the app as a launcher would, from the launch intent the package manager derives from the
 * manifest, and checks where the launch screen goes. launchAndWait builds that activity, gives it
 * window focus, advances the main looper two seconds and returns the intent it then started; the
 * tests differ only in the stored settings. Without setting.cfg, the first run loads the autodo
 * page in a WebView, recorded by ShadowUrlWebView, and opens SettingActivity. With a saved user it
 * opens MainGroupActivity.
 */
package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import com.dralaren.estate.utils.MyApplication;

/**
 * The launch screen, and the app's start: the launcher activity from the manifest, as a phone starts it, then
 * the screen it opens.
 */
public class LaunchJobTest extends AppTestCase {

	/** Robolectric's WebView, keeping every url that any of them was asked to load. */
	@Implements(WebView.class)
	public static class ShadowUrlWebView extends ShadowWebView {
		/**
		 * Static, so loads from every WebView instance land in the one list the test reads.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			loaded.add(url);
			// Calling super keeps Robolectric's own record of the last loaded url.
			super.loadUrl(url);
		}
	}

	private Intent launchAndWait() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// Window focus is delivered as on a device before the screen width is checked.
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(cls, launch).setup().windowFocusChanged(true);
		assertEquals(LaunchActivity.class, cls);
		assertEquals(320, ((MyApplication) app()).getWinWidth());
		// Two seconds of main-looper time let the launch screen's delayed step start the next
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = nextStarted();
		assertNotNull(next);
		return next;
	}

	@Test
	@Config(shadows = ShadowUrlWebView.class)
	public void firstRunOpensTheSettingsForm() throws Exception {
		// The line number is what the first run sends as the user code.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8613800000000");
		Intent next = launchAndWait();
		// the phone number as the user code, its plus sign kept
		assertEquals("http://www.estate.example/mobile.php?do=autodo&usercode=%2B8613800000000", ShadowUrlWebView.loaded.get(0));
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		// isFirst 1 marks the settings form as the first-run one.
		assertEquals(1, next.getIntExtra("isFirst", 0));
		SettingActivity setting = start(SettingActivity.class, next);
		assertNotNull(setting.findViewById(R.id.doneBtn));
	}

	@Test
	public void savedUserOpensTheMainTabsWithTheNewHouseList() throws Exception {
		Properties p = new Properties();
		p.put("userName", "张三");
		p.put("cityName", "广州市");
		p.put("cityId", "7");
		p.put("deviceId", "13800000000");
		// Writing setting.cfg with a user and city 7 before launch is what sends it to the main
		// tabs; mode 0 is Context.MODE_PRIVATE.
		FileOutputStream out = app().openFileOutput("setting.cfg", 0);
		p.store(out, null);
		out.close();

		Intent next = launchAndWait();
		assertEquals(MainGroupActivity.class.getName(), next.getComponent().getClassName());
		MainGroupActivity main = start(MainGroupActivity.class, next);
		// houseNewBtn is the id under which the new-house tab activity is embedded.
		Activity tab = main.getLocalActivityManager().getActivity("houseNewBtn");
		ListView list = (ListView) ((android.view.ViewGroup) tab.findViewById(R.id.houseBody)).getChildAt(0);
		// tab 热销 of city 7: the ad header, 10 rows and 查看更多...
		assertEquals(12, list.getAdapter().getCount());
	}
}
