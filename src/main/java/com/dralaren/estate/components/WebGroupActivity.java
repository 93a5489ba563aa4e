package com.dralaren.estate.components;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.share.ShareActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Random;

public class WebGroupActivity extends ActivityGroup {

	private ImageButton backBtn,shareBtn;
	private TextView tvTitle;
	private String deviceId;
	private LinearLayout bodyView;	
	private AlertDialog showDialog;
	private int isShareDialog = 0;
	
	private String imgPath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.webgroup);
		
		isShareDialog = getIntent().getIntExtra("isShareDialog", 0);
		
		initMainView();
		Properties settings = load();
		if(settings != null  && settings.getProperty("userName")!=null){
			deviceId = settings.getProperty("deviceId");
		}else{
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getLine1Number();
			if(deviceId == null || deviceId.trim().equals("")){
				try {
					Class<?> systemProperties = Class.forName("android.os.SystemProperties");
					Method get = systemProperties.getMethod("get",String.class);
					deviceId = (String) get.invoke(systemProperties, "ro.serialno");
				} catch (Exception e) {
				}
			}
			
			if(deviceId == null ||deviceId.trim().equals("")){
				Random rd = new Random();
				deviceId = rd.nextLong()+"";
			}
		}
		
		Log.i("DEVICE", "devieceId:"+deviceId);
		WebView webView = new WebView(this);
		webView.loadUrl("http://www.portal.example/mobile.php?do=autodo&usercode="+Uri.encode(deviceId));
		
		Intent intent= new Intent (this, WebBrowserActivity.class);
		intent.putExtra("url", getIntent().getStringExtra("url"));
		bodyView.addView(getLocalActivityManager().startActivity("webgroupView", intent).getDecorView());
		
	}
	
	private void initMainView(){
		bodyView = (LinearLayout)findViewById(R.id.webBody);
		backBtn = (ImageButton)findViewById(R.id.backBtn);
		shareBtn = (ImageButton)findViewById(R.id.shareBtn);
		if(isShareDialog ==1 ){
			shareBtn.setVisibility(View.VISIBLE);
		}
		tvTitle = (TextView)findViewById(R.id.tv_title);
		
		backBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				WebGroupActivity.this.finish();
			}
		});
		
		shareBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				showShareView();
			}
		});
		String strTitle = getIntent().getStringExtra("title");
		if(strTitle == null ){
			strTitle = "详情";
		}
		if(strTitle.length()>10){
			strTitle = strTitle.substring(0,10)+"...";
		}
		tvTitle.setText(strTitle);
	}
	
	private void showShareView() {
		imgPath = getIntent().getStringExtra("imgPath");
		View entryView = LayoutInflater.from(this).inflate(R.layout.share_dialog,null);
		
		Button btnMsg = (Button)entryView.findViewById(R.id.btnTenxun);
		btnMsg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebGroupActivity.this,ShareActivity.class);
				intent.putExtra("type",2);
				
				String msg = getIntent().getStringExtra("title")+"\n";
				msg +=getIntent().getStringExtra("url");
				msg +="  下载：@示例房产 http://itunes.apple.com/us/app/id454693134?ls=1&mt=8";
                intent.putExtra("message", msg);
                intent.putExtra("imgPath",imgPath);
				startActivity(intent); 
				showDialog.dismiss();
			}
		});
		
		Button btnXinlang = (Button)entryView.findViewById(R.id.btnXinlang);
		btnXinlang.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebGroupActivity.this,ShareActivity.class);
				intent.putExtra("type",1);
				String msg = getIntent().getStringExtra("title")+"\n";
				msg +=getIntent().getStringExtra("url");
				msg +="  下载：@示例房产 http://itunes.apple.com/us/app/id454693134?ls=1&mt=8";
                intent.putExtra("message", msg);
                intent.putExtra("imgPath",imgPath);
				startActivity(intent); 
				showDialog.dismiss();
			}
		});
		
		Button btnCancel = (Button)entryView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog.dismiss();
			}
		});
		
		showDialog = new AlertDialog.Builder(this).setView(entryView).show();
	}
	
	private Properties load(){
		Properties  properties  = new  Properties();  
		try{
			File file = getFileStreamPath("setting.cfg");
			if(!file.exists()){
				properties = null;
			}else {
				FileInputStream  fis= this.openFileInput("setting.cfg");
				properties.load(fis);
				fis.close();
			}
		} catch (Exception e) {
			Log.i("Err", e.getMessage());
			MobclickAgent.reportError(this, e.getMessage());
		}
		return properties;
	}

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
}
