package com.dralaren.estate.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dralaren.estate.R;

import java.net.URISyntaxException;

public class WebBrowserActivity extends Activity{

	private WebView innerWeb;
	@SuppressWarnings("unused")
	private View rootView;
	private RelativeLayout root = null;
	private int winWidth = 0;
	private AlertDialog alertDialog;
	
	private String url,deviceId;
	private Animation anim;
	private ImageView loadingView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);            
		
		root = new RelativeLayout(this);
		
		//隐藏状态栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//加载Phone窗体
		rootView = LayoutInflater.from(this).inflate(R.layout.innerweb,null);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.addView(rootView,lpRoot);
		
		//设置内容视图
		setContentView(root);
		
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		alertDialog = new AlertDialog.Builder(this).create();
		
		initMainView();
		
		url = getIntent().getStringExtra("url");
		Log.i("Webs",url);
		
		showLoadingDialog();
		
		LoadDataAsyn asynTask = new LoadDataAsyn();
		asynTask.execute("");
	}
	
	private void initMainView(){
		//初始化提示框
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpLoading.topMargin = winWidth*220/320;
		
		loadingView.setLayoutParams(lpLoading);
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.setRepeatCount(Animation.INFINITE);
		
		//初始化主页面
		innerWeb = (WebView)findViewById(R.id.webView);
		innerWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = innerWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(false);
		innerWeb.setWebViewClient(wvc);  
        innerWeb.setWebChromeClient(wvcc);	
	}
	
	private void showLoadingDialog(){
		if(!loadingView.isShown()){
			root.addView(loadingView);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(anim);
			loadingView.invalidate();
			root.invalidate();
		}
	}
	
	private void removeLoadingDialog(){
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		root.removeView(loadingView);
		root.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && innerWeb.canGoBack()) {   
			 WebBackForwardList tempList = innerWeb.copyBackForwardList();  
			if(tempList.getCurrentItem().getUrl().contains("#")){
				flag = false;
			}else{
				innerWeb.goBack();
				flag = true;
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;  
	}

	private WebViewClient wvc = new WebViewClient() {
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 	
			Log.i("URL", url);
			if(url.contains("weiboestateandriod://OAuthActivity")){
				try {
					Intent intent = Intent.parseUri(url,0);
					if("weiboestateandriod".equalsIgnoreCase(intent.getScheme())){
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setPackage(getPackageName());
						intent.setFlags(intent.getFlags()
								& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
						startActivity(intent);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				WebBrowserActivity.this.finish();
			}else if(url.contains("qweibook://qweibo.sdhjob")){//授权回调，取出oauth_verifier返回
				String verify = Uri.parse(url).getQueryParameter("oauth_verifier");
				Intent intent = new Intent();
				intent.putExtra("verify", verify);
				WebBrowserActivity.this.setResult(100,intent);
				WebBrowserActivity.this.finish();
			}else{
				view.loadUrl(url);  
			}
			return true;  
		}  			
		@Override 
	    public void onPageFinished(WebView view, String url) {
			removeLoadingDialog();
	        super.onPageFinished(view, url);  
	    }
		@Override  
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {  
			showLoadingDialog();
	        super.onPageStarted(view, url, favicon);  
	    } 
		
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("NetWork", "Error: " + description);  
			alertDialog.setTitle("网络出错");  
			alertDialog.setMessage(description);  
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) { 
			} });  
			alertDialog.show();      
		}
    };  

    @SuppressWarnings("deprecation")
	private WebChromeClient wvcc = new WebChromeClient() {
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {		
        	AlertDialog.Builder b = new AlertDialog.Builder(WebBrowserActivity.this);
        	b.setTitle("温馨提示");
        	b.setMessage(message);
        	b.setPositiveButton("确定", new AlertDialog.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			result.confirm();
        		}
        	});
        	b.setCancelable(false);
        	b.create();
        	b.show();
        	return true;
        }  

        public void onReceivedTitle(WebView view, String title) {
        	WebBrowserActivity.this.setTitle(title);
        	super.onReceivedTitle(view, title);
        }
        
        @SuppressWarnings("deprecation")
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
        	AlertDialog.Builder b = new AlertDialog.Builder(WebBrowserActivity.this);
        	b.setTitle("删除确认");
        	b.setMessage(message);
        	b.setPositiveButton("确定", new AlertDialog.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			result.confirm();
        		}
        	});
        	b.setNeutralButton("取消",new AlertDialog.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			result.cancel();
        		}
        	});
        	b.setCancelable(false);
        	b.create();
        	b.show();
        	return true;
        }
        
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
        	return super.onJsPrompt(view, url, message, defaultValue, result);
        }

		public void onProgressChanged(WebView view, int newProgress) {
			WebBrowserActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}
		
    };

	class LoadDataAsyn extends AsyncTask<Object, Object, String> {

		public LoadDataAsyn() {
			super();
		}
		@Override
		protected String doInBackground(Object... params) {
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			
			if(!url.contains("http")){
				new AlertDialog.Builder(WebBrowserActivity.this)  
				.setTitle("温馨提示")
				.setMessage("操作失误！")
				.setPositiveButton("确定", null).show();
			}else{
				innerWeb.loadUrl(url);
				innerWeb.postInvalidate();				
			}

		}

	}
	
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        innerWeb.clearCache(true);
        innerWeb.destroy();
        System.gc();
        super.onDestroy();
    }
    
}
