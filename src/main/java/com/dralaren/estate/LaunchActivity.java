/*
 * Shows a full-screen splash with a spinning indicator and stores the screen size in
 * MyApplication. It also reports a device identifier by loading a request in an offscreen WebView.
 * Once the window gains focus it waits 2000 ms, then opens SettingActivity on first run or
 * MainGroupActivity otherwise, and finishes itself. First run is decided by reading setting.cfg
 * from app-private storage and checking for a userName entry.
 */
package com.dralaren.estate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

public class LaunchActivity extends Activity {

	private ImageView loadingCircle;

	private LinearLayout loadingMain;
	
	private RelativeLayout loadContainer;
	
	/**
	 * Holds the delayed navigation; its pending callbacks are cleared before each new post.
	 */
	private Handler objHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		/**
		 * 友盟错误统计与自动更新
		 */
		MobclickAgent.onError(this);
		
		// Starts the MobclickAgent update check; setUpdateOnlyWifi(false) below lets it run on any
		// network, not just Wi-Fi.
		MobclickAgent.update(this);
		
		MobclickAgent.setUpdateOnlyWifi(false);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
		setContentView(R.layout.lauch);	
		
		Display dis = this.getWindowManager().getDefaultDisplay();
		MyApplication myApp = (MyApplication)getApplication();
		int w = dis.getWidth();
        int h  = dis.getHeight();
        // Stores the display size on the shared application object, where it outlives this
        // short-lived activity.
        myApp.setWinWidth(w);
        myApp.setWinHeight(h);
        
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Identifier fallback: phone number, then device id, then a random int as text, so the
        // request always carries a non-blank usercode. The random value changes on every launch.
        String deviceId = tm.getLine1Number();
        if(deviceId==null || deviceId.trim().equals("")){
        	deviceId = tm.getDeviceId();
        }
        if (deviceId==null || deviceId.trim().equals("")) {
        	Random rd = new Random();  
        	deviceId = rd.nextInt()+"";
		}
        Log.i("DEVICE", "deveviceId:"+deviceId);
        
        // The WebView is never attached to the layout; loadUrl still starts the request, with the
        // identifier URL-encoded.
        WebView webView = new WebView(this);
        webView.loadUrl("http://www.estate.example/mobile.php?do=autodo&usercode="+Uri.encode(deviceId));
        
		loadingMain = (LinearLayout)findViewById(R.id.loadingMain);
		loadingCircle = (ImageView)findViewById(R.id.loadingCircle);
		loadContainer = (RelativeLayout)findViewById(R.id.loadContainer);
		LayoutParams lpContainer = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Screens at least 800 pixels tall get the asset loading.png as background. At exactly 800
		// it is cropped to a 480 by 800 region starting 30 pixels down, which needs the image to
		// be at least 480 wide and 830 tall.
		if(h>=800){
			Bitmap bg = FilesTool.getImageFromAssetFile(this, "loading.png");
			if(h==800){
				bg = Bitmap.createBitmap(bg, 0,30,480,800,null,true);
			}
			
			loadingMain.setBackgroundDrawable(new BitmapDrawable(bg));
		}
		
		// Pushes the indicator down by screen width. For example, w = 320 falls in the middle band
		// and gets a 300 pixel top margin; 480 or wider gets 650, and 240 or narrower gets 200.
		if(w>=480){
			lpContainer.topMargin = 650;
			loadContainer.setLayoutParams(lpContainer);
		}else if(w>240&&w<480){
			lpContainer.topMargin = 300;
			loadContainer.setLayoutParams(lpContainer);
		}else if(w<=240){
			lpContainer.topMargin = 200;
			loadContainer.setLayoutParams(lpContainer);
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			
			//设置动态效果
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			anim.setRepeatCount(Animation.INFINITE);
			
			loadingCircle.startAnimation(anim);
			
			
			//开始跳转，焦点再次得到时只保留一个跳转
			objHandler.removeCallbacksAndMessages(null);
			objHandler.postDelayed(new Runnable() {
				public void run() {
                    //判断进入哪个界面
					if(isFirstTime()){
                        //第一次进入
						Intent intent = new Intent(LaunchActivity.this,SettingActivity.class);
						intent.putExtra("isFirst", 1);
						startActivity(intent);
					}else{
						//不是第一次进入
						Intent intent = new Intent(LaunchActivity.this,MainGroupActivity.class);	
						startActivity(intent);	
					}

					// Finishing removes the splash, so Back from the next screen does not return
					// to it.
					finish();
				}
			}, 2000);
			
		}
	}

	
	/**
	 * 获取配置文件
	 */
	private Properties load() {
		Properties properties = new Properties();
		try {
			File file = getFileStreamPath("setting.cfg");
			// A missing file yields null, which isFirstTime treats as first run. On an exception,
			// the error is logged and reported, and whatever was already loaded is returned.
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
	 * 读取文件获取账号信息
	 */
	private boolean isFirstTime() {
		Properties properties = load();
		if (properties==null) {
			return true;
		} else {
			String userName = properties.getProperty("userName");
			// Only the presence of userName matters, not its value.
			if (userName != null) {
				return  false;
			}else{
				return true;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * 恢复时候的添加服务
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
