package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dralaren.estate.utils.MyApplication;
import com.dralaren.estate.utils.WebTools;

/** Personal settings and the field picker it (and search) opens. */
public class SettingJobTest extends AppTestCase {

	private static final String USER_URL = "http://api.estate-app.example:82/getUser?username=13800000000";

	@Before
	public void phoneNumber() {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
	}

	/** Starts the picker as the caller asked, taps row; the picker's result. */
	private FieldSelectActivity pick(Intent asked, int row) {
		FieldSelectActivity picker = start(FieldSelectActivity.class, asked);
		ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.webBody)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		assertEquals(100, shadowOf(picker).getResultCode());
		return picker;
	}

	/** Taps a settings button, picks row in the picker it opens and feeds the result back. */
	private void choose(SettingActivity setting, int button, int row) {
		setting.findViewById(button).performClick();
		Intent asked = nextStarted();
		shadowOf(setting).receiveResult(asked, 100, shadowOf(pick(asked, row)).getResultIntent());
	}

	private static String text(SettingActivity s, int id) {
		return ((Button) s.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsFirstRunSavesTheUserAndOpensTheTabs() throws Exception {
		SettingActivity setting = start(SettingActivity.class, new Intent().putExtra("isFirst", 1));
		choose(setting, R.id.cityName, 1);
		choose(setting, R.id.price, 1);
		choose(setting, R.id.roomType, 2);
		assertEquals("深圳市", text(setting, R.id.cityName));
		((EditText) setting.findViewById(R.id.userName)).setText("张三");
		setting.findViewById(R.id.doneBtn).performClick();
		runTasks();

		assertEquals(MainGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
		Properties saved = new Properties();
		saved.load(new FileInputStream(app().getFileStreamPath("setting.cfg")));
		assertEquals("张三", saved.getProperty("userName"));
		assertEquals("深圳市", saved.getProperty("cityName"));
		assertEquals("8", saved.getProperty("cityId"));
		assertEquals("13800000000", saved.getProperty("deviceId"));
		assertEquals(8, ((MyApplication) app()).getCityId());

		// The returning user (More → 个人设置): the form comes back from setting.cfg and getUser.
		SettingActivity again = start(SettingActivity.class, new Intent());
		assertEquals("张三", ((EditText) again.findViewById(R.id.userName)).getText().toString());
		assertEquals("深圳市", text(again, R.id.cityName));
		assertEquals("5000元以内", text(again, R.id.price));
		assertEquals("2房", text(again, R.id.roomType));
	}

	@Test
	public void settingsDoneRefusesEmptyNameNoCityAndAFailedSubmit() {
		SettingActivity setting = start(SettingActivity.class, new Intent().putExtra("isFirst", 1));
		setting.findViewById(R.id.doneBtn).performClick();
		assertEquals("用户名不能为空，请输入用户名！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) setting.findViewById(R.id.userName)).setText("张三");
		setting.findViewById(R.id.doneBtn).performClick();
		assertEquals("城市不能为空， 请选择城市！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		choose(setting, R.id.cityName, 0);
		System.setProperty("http.proxyPort", "1");		// the backend can't be reached
		setting.findViewById(R.id.doneBtn).performClick();
		runTasks();
		assertEquals("抱歉，提交失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		assertFalse(app().getFileStreamPath("setting.cfg").exists());
		assertNull(nextStarted());
		assertEquals("{\"user\":[]}", WebTools.getDataByHttpClient(USER_URL));
	}

	/** A finger's tap on the view: down and up, as the touch screen delivers them. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsDoneTappedTwiceQuicklySubmitsOnce() {
		SettingActivity setting = start(SettingActivity.class, new Intent().putExtra("isFirst", 1));
		choose(setting, R.id.cityName, 1);
		((EditText) setting.findViewById(R.id.userName)).setText("张三");
		tap(setting.findViewById(R.id.doneBtn));
		tap(setting.findViewById(R.id.doneBtn));
		runTasks();
		assertEquals(MainGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
	}

	@Test
	public void fieldPickerListsDistrictsPricesAndRooms() {
		// Districts of 广州市 as search asks for them: 全部 first, so 天河区 is row 1.
		Intent district = new Intent().putExtra("cityID", 7).putExtra("title", "区").putExtra("hasAll", 1);
		Intent result = shadowOf(pick(district, 1)).getResultIntent();
		assertEquals(701, result.getIntExtra("fieldID", -1));
		assertEquals("天河区", result.getStringExtra("fieldName"));

		FieldSelectActivity rooms = pick(new Intent().putExtra("type", 2), 21);
		assertEquals(22, ((ListView) ((ViewGroup) rooms.findViewById(R.id.webBody)).getChildAt(0)).getCount());
		assertEquals(21, shadowOf(rooms).getResultIntent().getIntExtra("roomType", -1));
		assertEquals("更多", shadowOf(rooms).getResultIntent().getStringExtra("fieldName"));

		result = shadowOf(pick(new Intent().putExtra("type", 1), 7)).getResultIntent();
		assertEquals(3000000, result.getIntExtra("tprice", -1));
		assertEquals("50000以上", result.getStringExtra("fieldName"));
	}

	@Test
	public void fieldPickerOfflineShowsTheToast() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FieldSelectActivity picker = start(FieldSelectActivity.class, new Intent().putExtra("cityID", 4));
		assertEquals("抱歉，网络连接失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) picker.findViewById(R.id.webBody)).getChildCount());
	}
}
