/*
 * Hosts the app's five tabs in one screen: a bar of image buttons swaps child activities, started
 * through the LocalActivityManager, into the bodyView area. On creation it reads setting.cfg to
 * restore the saved city into MyApplication and the stored device id. If no userName is saved, it
 * derives a device id instead. It then reports that id by loading a request in a WebView. The
 * first tab shown comes from the flag intent extra. showView reads MyApplication's city on every
 * call, so the market and map tabs follow the current city.
 */
package com.dralaren.estate;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.utils.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Random;

public class MainGroupActivity extends ActivityGroup{
	private LinearLayout bodyView;//内容显示区域
	
	private ImageView houseNewBtn,houseMarketBtn,houseMapBtn,houseSearchBtn,moreBtn;//按钮
	
	/**
	 * Static, so the last tab index is shared by every instance in the process; onCreate
	 * overwrites it from the intent.
	 */
	private static int flag = 0;// 0,新房   1,楼市    2,地图找楼    3,查找楼盘  4,更多
 
	private MyApplication myApp;
	
	private String deviceId;
	
	/**
	 * Starts at 7 and is replaced by MyApplication's city whenever that is non-zero.
	 */
	private int cityId = 7;//城市ID
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 友盟错误统计
		 */
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
		setContentView(R.layout.main_group);
		myApp = (MyApplication)this.getApplication();
		
		flag = this.getIntent().getIntExtra("flag", 0);
		
		//从配置文件取出userName,cityName,cityId,deviceId
		Properties properties = load();
		// No config file or no userName: the device id is derived here instead of being read from
		// the file.
		if (properties==null || properties.getProperty("userName") == null) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getLine1Number();
			if(deviceId==null || deviceId.trim().equals("")){
				try{	
					// SystemProperties is not public API, so it is reached by reflection to read
					// ro.serialno. Any failure is swallowed and the random fallback below takes
					// over.
					Class<?> c = Class.forName("android.os.SystemProperties");    
			        Method get = c.getMethod("get", String.class);    
			        deviceId = (String)(get.invoke(c, "ro.serialno"));    
				}catch(Exception e){
					//Do nothing
		        }
			}
			if (deviceId==null || deviceId.trim().equals("")) {
				Random rd = new Random();  
				// Last resort: a random long as text, so the id differs on each launch that
				// reaches this point.
				deviceId = rd.nextLong()+"";
			}
			this.deviceId = deviceId;
		} else {
			// 如果不是第一次 从配置文件中读取城市ID
			String cityNameStr = properties.getProperty("cityName");
			// parseInt needs a numeric cityId in the file whenever userName is present; otherwise
			// it throws.
			int idCity = Integer.parseInt(properties.getProperty("cityId"));
			this.deviceId = properties.getProperty("deviceId");
			
			myApp.setCityId(idCity);
			myApp.setCityName(cityNameStr);
		}
		
        Log.i("DEVICE", "deveviceId:"+this.deviceId);
        
        WebView webView = new WebView(this);
        // This deviceId is the field, because the local of the same name exists only inside the
        // first branch.
        webView.loadUrl("http://www.estate.example/mobile.php?do=autodo&usercode="+Uri.encode(deviceId));
		
		initMainView();
		
		// The request has already been issued. showView below clears bodyView for every tab except
		// a failed map check, so the WebView stays in the body only in that case.
		bodyView.addView(webView);
		
		showView(flag);
		
		
	}


	/**
	 * 初始化页面构件
	 */
	private void initMainView() {
		bodyView = (LinearLayout)this.findViewById(R.id.mainBody);
		houseNewBtn = (ImageView)this.findViewById(R.id.imgv_housenew);
		
		houseMarketBtn = (ImageView)this.findViewById(R.id.imgv_housemarket);
		
		houseMapBtn = (ImageView)findViewById(R.id.imgv_housemap);
		
		houseSearchBtn = (ImageView)findViewById(R.id.imgv_housesearch);
		
		moreBtn = (ImageView)findViewById(R.id.imgv_housemore);
		// Marks the new-house tab as selected at start, whatever the flag extra says.
		houseNewBtn.setImageResource(R.drawable.icon0);
		
		houseNewBtn.setOnClickListener(buttonListener);
		houseMarketBtn.setOnClickListener(buttonListener);
		houseMapBtn.setOnClickListener(buttonListener);
		houseSearchBtn.setOnClickListener(buttonListener);
		moreBtn.setOnClickListener(buttonListener);
	}
	
	/**
	 * 为构件指定监听器
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Every tab icon is blanked first and the switch then sets only the clicked one, so
			// exactly one tab shows its active image.
			houseNewBtn.setImageResource(R.drawable.none);
			houseMarketBtn.setImageResource(R.drawable.none);
			houseMapBtn.setImageResource(R.drawable.none);
			houseSearchBtn.setImageResource(R.drawable.none);
			moreBtn.setImageResource(R.drawable.none);
			switch(v.getId()){
				
				case R.id.imgv_housemap:
					houseMapBtn.setImageResource(R.drawable.icon2);
					flag = 2;
					showView(flag);
					break;
				case R.id.imgv_housemore:
					moreBtn.setImageResource(R.drawable.icon4);
					flag = 4;
					showView(flag);
					break;
				case R.id.imgv_housenew:
					houseNewBtn.setImageResource(R.drawable.icon0);
					flag = 0;
					showView(flag);
					break;
				case R.id.imgv_housemarket:
					houseMarketBtn.setImageResource(R.drawable.icon1);
					flag = 1;
					showView(flag);
					break;
				case R.id.imgv_housesearch:
					houseSearchBtn.setImageResource(R.drawable.icon3);
					flag = 3;
					showView(flag);
					break;
			}
		}
	};
	
	
	/**
	 * 根据标签显示主菜单
	 * @param flag
	 */
	private void showView(int flag) {
		// A city id of 0 in MyApplication means none is set, so the last known cityId is kept.
		if(myApp.getCityId() != 0){
			cityId = myApp.getCityId();
		}
		switch(flag){
			
			case 0:
				this.bodyView.removeAllViews();
				this.bodyView.addView(this.getLocalActivityManager()
						.startActivity("houseNewBtn",
								new Intent(MainGroupActivity.this,
										HouseNewGroupActivity.class)).getDecorView());
				break;
			case 1:
				this.bodyView.removeAllViews();
				// Market and map ids include cityId: after a city change, a new child is started
				// under a new id, while the same city reuses the id already registered.
				this.bodyView.addView(this.getLocalActivityManager()
						.startActivity("houseMarketBtn"+cityId,
								new Intent(MainGroupActivity.this,
										HouseMarketGroupActivity.class)).getDecorView());
				break;
			case 2:
				//判断是否支持地图
				try{
					// Checks that the maps library is present. If it is missing, a toast is shown
					// and break skips the view swap, so the current body stays on screen.
					Class.forName("com.google.android.maps.MapActivity");
				} catch(Exception ex){
					Toast.makeText(this, "抱歉，你的手机不支持google地图功能！", Toast.LENGTH_SHORT).show();
					break;
				}
				
				this.bodyView.removeAllViews();
				this.bodyView.addView(this.getLocalActivityManager()
						.startActivity("houseMapBtn"+cityId,
								new Intent(MainGroupActivity.this,
										HouseMapGroupActivity.class)).getDecorView());
				break;
			case 3:
				this.bodyView.removeAllViews();
				this.bodyView.addView(this.getLocalActivityManager()
						.startActivity("houseSearchBtn",
								new Intent(MainGroupActivity.this,
										HouseSearchGroupActivity.class)).getDecorView());
				break;
			case 4:
				this.bodyView.removeAllViews();
				Intent intent = new Intent(MainGroupActivity.this,
						MoreActivity.class);
				intent.putExtra("type", 100);
				this.bodyView.addView(this.getLocalActivityManager()
						.startActivity("houseMoreBtn",
								intent).getDecorView());
				break;
		}
	}
	
	/**
	 * 获取配置文件
	 */
	private Properties load() {
		// Returns null when setting.cfg is absent. On an exception it logs, reports through
		// MobclickAgent and returns whatever was already loaded.
		Properties properties = new Properties();
		try {
			File file = getFileStreamPath("setting.cfg");
			if(!file.exists()){
				properties = null;
			}else{
				FileInputStream stream = openFileInput("setting.cfg");
				properties.load(stream);
				stream.close();
			}
			
		} catch (Exception e) {
			Log.i("Err", e.getMessage());
			MobclickAgent.reportError(this, e.getMessage());
		}
		return properties;
	}
	
	/**
	 * 反馈按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("Key", "Key down");
		// Back opens an exit confirmation and consumes the key; finish runs only when 确定 is
		// pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//弹出退出确认框
			new AlertDialog.Builder(this)
			.setTitle("退出确认")
			.setMessage("是否确认退出天下楼盘吗?")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								finish();
						}
					}).setNegativeButton("取消", null).show();

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process after the group is destroyed, so static state such as flag and
		// values held in MyApplication do not carry into a later launch.
		System.exit(0);
		
	}
	
}
