package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.dralaren.estate.utils.MyApplication;

/**
 * J1, and the app's start: the launcher activity from the manifest, as a phone starts it, then
 * the screen it opens.
 */
public class LaunchJobTest extends AppTestCase {

	private Intent launchAndWait() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(cls, launch).setup().windowFocusChanged(true);
		assertEquals(LaunchActivity.class, cls);
		assertEquals(320, ((MyApplication) app()).getWinWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = nextStarted();
		assertNotNull(next);
		return next;
	}

	@Test
	public void firstRunOpensTheSettingsForm() throws Exception {
		Intent next = launchAndWait();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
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
		FileOutputStream out = app().openFileOutput("setting.cfg", 0);
		p.store(out, null);
		out.close();

		Intent next = launchAndWait();
		assertEquals(MainGroupActivity.class.getName(), next.getComponent().getClassName());
		MainGroupActivity main = start(MainGroupActivity.class, next);
		Activity tab = main.getLocalActivityManager().getActivity("houseNewBtn");
		ListView list = (ListView) ((android.view.ViewGroup) tab.findViewById(R.id.houseBody)).getChildAt(0);
		// tab 热销 of city 7: the ad header, 10 rows and 查看更多...
		assertEquals(12, list.getAdapter().getCount());
	}
}
