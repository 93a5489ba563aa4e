/*
 * Runs the user settings screen, where a name, city, price limit and room count are chosen, sent
 * to a server and kept in a private file. onCreate builds the layout and settles on a device id:
 * the phone number, then the system serial, then a random number. It then reads setting.cfg, and
 * if a saved name exists, LoadMainTask fetches the other values and fills the buttons. Picker
 * screens report their choices through onActivityResult into shared fields. The done button checks
 * those fields and runs LoadSecondTask, which submits them and, on success, saves the file,
 * updates MyApplication and closes the screen.
 */
package com.dralaren.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.utils.MyApplication;
import com.dralaren.estate.utils.WebTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;

public class SettingActivity extends Activity{
	
	private Button doneBtn;
	private Button cityBtn;
	private ImageButton backBtn;
	private Button priceBtn;
	private Button roomTypeBtn;
	
	private EditText userName;
	/**
	 * A value of 0 means no city is chosen yet, and the done button refuses to submit while it
	 * stays 0. It is set by the city picker, the server fetch or the saved file.
	 */
	private int cityId = 0;
	private int roomType = 0;
	/**
	 * Held as a double but only ever given int values; when concatenated into the update URL it
	 * prints with a decimal, e.g. 2000 becomes "2000.0".
	 */
	private double tprice = 0;
	
	private String userNameStr;		//用户设置数据
	private String cityNameStr = "";
	/**
	 * Set to 1 by the launching intent; then both back and a successful save open
	 * MainGroupActivity before finishing.
	 */
	private int isFirst = 0;
	private String deviceId;
	/**
	 * Written by LoadSecondTask on its background thread and read afterwards in its onPostExecute.
	 */
	private boolean updateResult;
	
	private ImageView loadingView;
	private View rootView;
	
	private int winWidth = 0;
	private MyApplication myApp;

	private Animation anim;
	
	/**
	 * Wraps the inflated layout so the loading spinner can be laid over it and removed again.
	 */
	private RelativeLayout root = null;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		root = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rootView = LayoutInflater.from(this).inflate(R.layout.setting, null);
		root.addView(rootView, lpRoot);
		setContentView(root);
		
		myApp = (MyApplication)getApplication();
		Display dis = getWindowManager().getDefaultDisplay(); 
		winWidth = dis.getWidth();
		
		isFirst = this.getIntent().getIntExtra("isFirst", 0);
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// First source for the id used as the server username; the blank checks below fall through
		// to the next source.
		deviceId = tm.getLine1Number();
		Log.i("Phone$", "$:" + deviceId);
		
		if(deviceId == null || deviceId.trim().equals("")){
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
		        // Reads ro.serialno through reflection; any failure is swallowed and leaves
		        // deviceId blank for the random fallback.
		        Method get = c.getMethod("get", String.class);			//如果获取不到真实ID，就模拟数ID !
		        deviceId = (String)get.invoke(c, "ro.serialno");
			} catch (Exception ex) {  
	        }
		}
		
		Log.i("DEVICE", "deveviceId:" + deviceId);
		
		if(deviceId == null || deviceId.trim().equals("")){
			// The random long may be negative, so the id text can start with '-'.
			Random rd = new SecureRandom();
			deviceId = "" + rd.nextLong();
		}
		
		initMainView();
				
		// load returns null only when the file is absent; after a read error it returns empty
		// Properties, so userName is null and nothing is restored.
		Properties settings = load(); 
		if(settings != null){
			if(settings.getProperty("userName") != null){
				userNameStr = settings.getProperty("userName");
				cityNameStr = settings.getProperty("cityName");
				cityId = Integer.parseInt(settings.getProperty("cityId"));
				// A saved deviceId replaces the one just resolved, so the server key stays the
				// same across launches; when the key is missing, the current value is kept.
				deviceId = settings.getProperty("deviceId", deviceId);
			}
		}
		// Only a non-blank saved name triggers the server fetch; otherwise the form starts empty
		// for the user to fill.
		if(userNameStr != null && !userNameStr.trim().equals("")){	//如果找到用户设置，则把用户资料载入界面，否则，让用户自己输入
			LoadMainTask asynTask = new LoadMainTask();
			showLoadingDialog();
			asynTask.execute("");
		}
	}
	
	private void initMainView(){
		doneBtn = (Button)rootView.findViewById(R.id.doneBtn);
		cityBtn = (Button)rootView.findViewById(R.id.cityName);
		backBtn = (ImageButton)rootView.findViewById(R.id.backBtn);
		priceBtn = (Button)rootView.findViewById(R.id.price);
		roomTypeBtn = (Button)rootView.findViewById(R.id.roomType);
		userName = (EditText)rootView.findViewById(R.id.userName);
		
		if(isFirst == 1){
			backBtn.setImageResource(R.drawable.back_home);
		}

		doneBtn.setOnClickListener(buttonListener);
		cityBtn.setOnClickListener(buttonListener);
		backBtn.setOnClickListener(buttonListener);
		priceBtn.setOnClickListener(buttonListener);
		roomTypeBtn.setOnClickListener(buttonListener);
		
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the spinner at 220/320 of the screen width from the top, e.g. 330 px on a 480 px
		// wide screen.
		lpLoading.topMargin = winWidth * 220 / 320;
		loadingView.setLayoutParams(lpLoading);

		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);	//加载动画
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// Spins until removeLoadingDialog calls clearAnimation.
		anim.setRepeatCount(Animation.INFINITE);
	}
	
	/**
	 * Runs on the background thread and reads the first element of the "user" array. Fields are
	 * assigned in order, so a parse failure keeps earlier values from the file or zero, and a
	 * missing later key still leaves cityId updated.
	 */
	private void getData(){
		String jsonStr = WebTools.getDataByHttpClient("http://api.estate-app.example:82/getUser?username=" + Uri.encode(deviceId));
		Log.i("result", "" + jsonStr);
		try {
			JSONObject temp = (new JSONObject(jsonStr)).getJSONArray("user").getJSONObject(0);
			cityId = temp.getInt("cityid");
			tprice = temp.getInt("tprice");
			roomType = temp.getInt("room");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the background thread. The name is URL-encoded as UTF-8 and the id with Uri.encode.
	 * Success means only a trimmed reply equal to "true" in any case; a null reply or any other
	 * text gives false.
	 */
	private boolean updateData(){
		String encodedName;
		try {
			encodedName = URLEncoder.encode(userNameStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedName = userNameStr;
		}
		String jsonUrl = "http://api.estate-app.example:82/updateUser?username=" + Uri.encode(deviceId) + "&name=" + encodedName 
					+"&cityid=" + cityId + "&room=" + roomType + "&maxprice=" + tprice;
		Log.i("Submit", jsonUrl);
		String result = WebTools.getDataByHttpClient(jsonUrl);

		if(result != null && result.trim() != null && result.trim().equalsIgnoreCase("true")){
			return true;
		}else{
			Log.i("SettingResult", "" + result);
			return false;
		}
	}
	
	/**
	 * Shared by all five buttons and dispatched by view id.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.doneBtn:							//保存设置	
				
				// The name is checked before the city, so only one alert shows per tap.
				userNameStr = userName.getText().toString();
				
				if(userNameStr == null || userNameStr.trim().equals("")){
					new AlertDialog.Builder(SettingActivity.this).setTitle("温馨提示").setMessage("用户名不能为空，请输入用户名！").setNegativeButton("确定", null).show();
					return;
				}
				
				if(cityId == 0){
					new AlertDialog.Builder(SettingActivity.this).setTitle("温馨提示").setMessage("城市不能为空， 请选择城市！").setNegativeButton("确定", null).show();
					return;
				}
				
				// showLoadingDialog disables the done button, so another tap cannot start a second
				// submit while this one runs.
				LoadSecondTask secondTask = new LoadSecondTask();
				showLoadingDialog();
				secondTask.execute("");
				
				break;
			case R.id.cityName:							//选择城市 
				
				Intent intent = new Intent(SettingActivity.this, FieldSelectActivity.class);	
				// The request codes 10, 20 and 30 must match the checks in onActivityResult.
				intent.putExtra("cityID", 4);
				SettingActivity.this.startActivityForResult(intent, 10);
				break;
				
			case R.id.price:								//选择价格
				
				intent = new Intent(SettingActivity.this, FieldSelectActivity.class);
				intent.putExtra("type", 1);
				SettingActivity.this.startActivityForResult(intent, 20);
				break;
				
			case R.id.roomType:							//选择户型
				
				intent = new Intent(SettingActivity.this, FieldSelectActivity.class);
				intent.putExtra("type", 2);
				SettingActivity.this.startActivityForResult(intent, 30);
				break;
				
			case R.id.backBtn:
				
				if(isFirst == 1){
					Intent intentHome = new Intent(SettingActivity.this, MainGroupActivity.class);
					SettingActivity.this.startActivity(intentHome);
				}
				SettingActivity.this.finish();
				
				break;
			}
		}
	};
	
	/**
	 * Each setter updates both the field and its button label; cityNameStr is what later gets
	 * saved and passed to MyApplication.
	 */
	private void setCity(int cityID, String cityName){
		cityId = cityID;
		cityNameStr = cityName;
		cityBtn.setText(cityName);
	}
	
	private void setPrice(int tprice, String txt){
		this.tprice = tprice;
		priceBtn.setText(txt);
	}
	
	private void setRoomType(int roomType, String txt){
		this.roomType = roomType;
		roomTypeBtn.setText(txt);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 100 is applied; any other result, such as leaving the picker without
		// choosing, keeps the current values. Missing int extras read as 0.
		if(requestCode == 10 && resultCode == 100){
			int idField = data.getIntExtra("fieldID", 0);
			String nameField = data.getStringExtra("fieldName");
			setCity(idField, nameField);
		}
		if(requestCode == 20 && resultCode == 100){
			int tprice = data.getIntExtra("tprice", 0);
			String nameField = data.getStringExtra("fieldName");
			setPrice(tprice, nameField);
		}
		if(requestCode == 30 && resultCode == 100){
			int roomType = data.getIntExtra("roomType", 0);
			String nameField = data.getStringExtra("fieldName");
			setRoomType(roomType, nameField);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Properties load() {
        Properties properties = new Properties();
        try {
        	// Checking existence first lets onCreate tell "never saved" (null) apart from a file
        	// that failed to read.
        	File file = getFileStreamPath("setting.cfg");
        	if (!file.exists()) {
        		return null;
        	}
        	FileInputStream s = openFileInput("setting.cfg");
        	properties.load(s);
        	s.close();
        } catch (Exception e) {
        	Log.i("Err", e.toString());
        	MobclickAgent.reportError(this, e.getMessage());
        }
        return properties;
    }

    /**
     * Replaces the whole file with four keys in private mode. cityId is stored as text so that
     * load can parse it back. Returns false and reports the error when writing fails.
     */
    private boolean saveData(String uName, String cityName, int cityID, String deviceId) {
        Properties properties = new Properties();
        properties.put("userName", uName);
        properties.put("cityName", cityName);
        properties.put("cityId", "" + cityID);
        properties.put("deviceId", deviceId);
        boolean ret = true;
        try {
            FileOutputStream f = openFileOutput("setting.cfg", MODE_PRIVATE);
            properties.store(f, "用户资料");
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
            MobclickAgent.reportError(this, e.getMessage());
        }
        return ret;
    }
	
	/**
	 * Adds loadingView to root, so each call must be followed by removeLoadingDialog before the
	 * next one, because a view can have only one parent.
	 */
	private void showLoadingDialog(){
		doneBtn.setEnabled(false);		//加载中不能再提交
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);
		loadingView.invalidate();
		root.invalidate();
	}

	private void removeLoadingDialog(){
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		root.removeView(loadingView);
		root.invalidate();
		doneBtn.setEnabled(true);
	}
	
	private class LoadMainTask extends AsyncTask<Object, Object, String> {

		public LoadMainTask(){
			
		}
		
		@Override
		protected String doInBackground(Object... params) {
			
			getData();
			
			return "";
		}
		@Override
		protected void onPostExecute(String s) {
			
			// The name and city label come from the saved file; the other labels are rebuilt from
			// the values getData fetched.
			userName.setText(userNameStr);
			cityBtn.setText(cityNameStr);
			
			String priceStr;
			// Maps the price to a label: 0 gives the "all" label, 3000000 gives its fixed label,
			// and e.g. 2000 gives "2000元以内".
			if(tprice == 0)
				priceStr = "全部";
			else if(tprice == 3000000)
				priceStr = "50000元以上";
			else
				priceStr = (int)tprice + "元以内";
			priceBtn.setText(priceStr);
			
			String roomStr;
			// Room 0 gives the "all" label, 21 the "more" label, and e.g. 3 gives "3房".
			if(roomType == 0)
				roomStr = "全部";
			else if(roomType == 21)
				roomStr = "更多";
			else
				roomStr = roomType + "房";
			roomTypeBtn.setText(roomStr);			
			
			removeLoadingDialog();
		}
	}
	
	private class LoadSecondTask extends AsyncTask<Object, Object, String> {

		public LoadSecondTask(){
			
		}
		
		@Override
		protected String doInBackground(Object... params) {
			updateResult = updateData();
			return "";
		}
		@Override
		protected void onPostExecute(String s) {
			if(updateResult){
				// The file and the application-wide city are updated only after the server
				// accepted the submit.
				if(userNameStr != null && !userNameStr.trim().equals("")){
					saveData(userNameStr, cityNameStr, cityId, deviceId);
					myApp.setCityId(cityId);
					myApp.setCityName(cityNameStr);
				}
				removeLoadingDialog();
				// The WebView is never added to a layout; it only issues a request for the page
				// keyed by the encoded device id.
				WebView webView = new WebView(SettingActivity.this);				
				webView.loadUrl("http://www.estate-app.example/mobile.php?do=autodo&usercode=" + Uri.encode(deviceId));
				
				if(isFirst == 1){
					Intent intentHome = new Intent(SettingActivity.this, MainGroupActivity.class);
					SettingActivity.this.startActivity(intentHome);
				}
				SettingActivity.this.finish();
				
			}else{
				// On failure the screen stays open with its values intact and the done button
				// enabled again, so the user can retry.
				Toast.makeText(SettingActivity.this, "抱歉，提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				removeLoadingDialog();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired, one in onResume and one in onPause.
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
