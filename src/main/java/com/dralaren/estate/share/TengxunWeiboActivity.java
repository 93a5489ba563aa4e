/*
 * Posts a message, with an optional image, to Tencent Weibo. onCreate copies the message, image
 * path and share type from the intent into fields. It then either posts at once with a token pair
 * saved in qqShare.cfg (sendDirect) or starts authorization (syncRequest(null)). Authorization
 * gets a request token and opens WebBrowserActivity on the authorization page. When that activity
 * returns code 100 with a verifier, syncRequest(verifier) exchanges it for an access token, posts,
 * and on success saves the pair for later sendDirect calls. The token, message, type and api
 * fields are static, so they outlive a single instance until onDestroy resets them.
 */
package com.dralaren.estate.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.components.WebBrowserActivity;
import com.dralaren.estate.utils.MD5;
import com.weibo.tengxun.QWeiboSyncApi;
import com.weibo.tengxun.QWeiboType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONObject;

public class TengxunWeiboActivity extends Activity {
	
	private static String customKey = "YOUR_APP_KEY";
	private static String customSecrect = "YOUR_APP_SECRET";
	/**
	 * Set by parseToken: first from the request token response, then overwritten by the access
	 * token response.
	 */
	private static String tokenKey = null;
	private static String tokenSecrect = null;
	private static String verify = null;
	private EditText inputBox;
	private Button sendBtn;
	private Button resetBtn;
	private ImageButton backBtn;	
	/**
	 * Replaced by a new instance at the start of every background task.
	 */
	private static QWeiboSyncApi api;	
	/**
	 * Static, so it is read from the intent only while null; onDestroy sets it back to null.
	 */
	private static String message = null;
	private String response = null;	
	private String oauthToken = null;
	private static int type = -1;//=0自动分享 =1手动分享
	private String imgPath=null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.share);       
        
        // imgPath is an instance field but is only read inside this branch, together with message.
        if(message == null){
        	message = this.getIntent().getStringExtra("message");
        	this.getIntent().removeExtra("message");
        	imgPath=this.getIntent().getStringExtra("imgPath");
        	this.getIntent().removeExtra("imgPath");
        }
        
        if(type < 0){
        	// A missing extra gives 0, which takes the authorization path below.
        	type = this.getIntent().getIntExtra("type", 0);
        	this.getIntent().removeExtra("type");
        }
        
        initMain();
        if(type == 1){
        	sendDirect();
        }else{
        	syncRequest(null);
        }
               
    }
    
    /**
     * Runs from onCreate and again from every onResume, so listeners are reattached and the input
     * box is refilled from the static message each time.
     */
    private void initMain(){
    	
        inputBox = (EditText)findViewById(R.id.msgContent);
        backBtn = (ImageButton)findViewById(R.id.btnBack);      
        backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				TengxunWeiboActivity.this.finish();
			}      	
        });
        
        inputBox.setText(message);
        sendBtn = (Button)findViewById(R.id.sendBtn);
        resetBtn = (Button)findViewById(R.id.resetBtn);
        
        sendBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The edited text replaces the static message that both tasks post.
				message = inputBox.getText().toString();
				sendDirect();
			}
        });
        
        resetBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		message = inputBox.getText().toString();
        		// Clearing tokenKey forces syncRequest to fetch a new request token and reopen
        		// authorization.
        		tokenKey = null;
        		syncRequest(null);
			}       	
        });
    }
    
    //授权成功后，此方法直接发表
    private void sendDirect(){
    	// The SDK's calls go over the network, so they run off the UI thread; their answer is
    	// shown on it.
    	new AsyncTask<Object, Object, Boolean>(){
    		// Becomes true only when a saved token pair was found and a post was sent;
    		// onPostExecute uses it to choose between showing the result and starting
    		// authorization.
    		private boolean saved = false;
    		
    		@Override
    		protected Boolean doInBackground(Object... params) {
    			api = new QWeiboSyncApi();
    			
    			//为了防止其他情况下的未得到授权，再次判断下
    			if(tokenKey == null || tokenSecrect == null){
    				response = api.getRequestToken(customKey, customSecrect);
    				// The raw response is kept whole because startOauth uses it as the query
    				// string of the authorization page.
    				oauthToken = response;
    				if(!parseToken(response))
    					return false;
    			}
    			
    			// oauthToken is the activity field, so the saved pair is read only after some
    			// request token response has been stored there.
    			if(oauthToken != null){
    				Properties p = load();
    				if(p != null && p.getProperty("token") != null && p.get("tokenSecret").toString() != null){
    					String token = p.get("token").toString().trim();
    					String tokenSecret = p.get("tokenSecret").toString().trim();
    					String imgPath=null;
    					String img = TengxunWeiboActivity.this.imgPath;
    					if(img!=null&&!img.trim().equals(""))
    					  imgPath="/sdcard/estate/"+MD5.MD5Encode(img)+img.substring(img.lastIndexOf("."));
    					// Posts with the pair read from qqShare.cfg, not with
    					// tokenKey/tokenSecrect.
    					response=api.publishMsg(customKey, customSecrect, token, tokenSecret, message, imgPath,QWeiboType.ResultType.ResultType_Json);
    					saved = true;
    				}
    			}
    			return true;
    		}
    		
    		@Override
    		protected void onPostExecute(Boolean parsed) {
    			// False means the request token response was empty or could not be parsed.
    			if(!parsed){
    				TengxunWeiboActivity.this.finish();
    			}else if(saved){
    				// A ret of 0 counts as success and sets RESULT_OK; otherwise the server's msg
    				// is shown. Both cases finish. A JSON error is only reported, and the activity
    				// stays open.
    				try {
    					JSONObject jo = new JSONObject(response);
    					if(jo.getInt("ret") == 0){
    						Toast.makeText(getApplicationContext(), "恭喜您分享成功！", Toast.LENGTH_SHORT).show();
    						setResult(Activity.RESULT_OK);
    					}else{
    						String errMsg = jo.getString("msg");
    						Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
    					}
    					finish();
    				}catch (Exception e) {
    					e.printStackTrace();
    					MobclickAgent.reportError(TengxunWeiboActivity.this, e.getMessage());
    				}
    			}else if(oauthToken != null){
    				startOauth(oauthToken);
    			}
    		}
    	}.execute("");
    }
    
    private void startOauth(String oauthToken){
    	String authUrl = "https://open.t.qq.com/cgi-bin/authorize?" + oauthToken;

        Intent it = new Intent(TengxunWeiboActivity.this, WebBrowserActivity.class);
        it.putExtra("url", authUrl);
        it.putExtra("title", "腾讯微博同步验证");
        
        // onActivityResult does not check this request code. It acts on the result code alone.
        startActivityForResult(it, 500);
        // type is static, so while it stays 0 a later onCreate takes the syncRequest path instead
        // of posting directly.
        type=0;
    }
 
    //第一次同步分享时，处理授权回来的verify
    private void syncRequest(final String vrf) {
    	// As in sendDirect, the SDK's calls run off the UI thread and their answer is shown on it.
    	new AsyncTask<Object, Object, Boolean>(){
    		// These fields shadow the activity's oauthToken and response, so this task's values
    		// never reach sendDirect.
    		private String oauthToken = null;
    		private String response = null;
    		
    		@Override
    		protected Boolean doInBackground(Object... params) {
    			api = new QWeiboSyncApi();
    			
    			if(tokenKey == null || tokenSecrect == null){
    				response = api.getRequestToken(customKey, customSecrect);
    				oauthToken = response;
    				if(!parseToken(response))
    					return false;
    			}
    			
    			// Only with a verifier is the request token pair exchanged. parseToken then
    			// replaces tokenKey/tokenSecrect with the access token pair, which is used to
    			// post.
    			if(vrf != null && !vrf.trim().equals("")){
    				verify = vrf;
    				response = api.getAccessToken(customKey, customSecrect, tokenKey, tokenSecrect, verify);
    				if(parseToken(response)){
    					String imgPath=null;
    					String img = TengxunWeiboActivity.this.imgPath;
    					if(img!=null&&!img.trim().equals(""))
    					  imgPath="/sdcard/estate/"+MD5.MD5Encode(img)+img.substring(img.lastIndexOf("."));
    					response=api.publishMsg(customKey, customSecrect, tokenKey, tokenSecrect, message, imgPath,QWeiboType.ResultType.ResultType_Json);
    				}else{
    					// A failed exchange leaves response null, so onPostExecute shows nothing
    					// and the activity stays open.
    					response = null;
    				}
    			}
    			return true;
    		}
    		
    		@Override
    		protected void onPostExecute(Boolean parsed) {
    			if(!parsed){
    				TengxunWeiboActivity.this.finish();
    			}else if(vrf != null && !vrf.trim().equals("")){
    				if(response != null){
    					try {
    						JSONObject jo = new JSONObject(response);
    						if(jo.getInt("ret") == 0){
    							// Saving only after ret 0 means qqShare.cfg holds a pair that has
    							// just posted successfully.
    							saveData(tokenKey,tokenSecrect);
    							Toast.makeText(getApplicationContext(), "恭喜您分享成功！", Toast.LENGTH_SHORT).show();
    							setResult(Activity.RESULT_OK);
    						}else{
    							String errMsg = jo.getString("msg");
    							Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
    						}
    						finish();
    					}catch (Exception e) {
    						e.printStackTrace();
    						MobclickAgent.reportError(TengxunWeiboActivity.this, e.getMessage());
    					}
    				}
    			}else{
    				// Without a verifier this is the first step: open the authorization page.
    				if(oauthToken != null)
    					startOauth(oauthToken);
    			}
    		}
    	}.execute("");
    }
    
    
    /**
     * Takes the values of the first two "&"-separated pairs as key and secret, whatever their
     * names, e.g. "oauth_token=abc&oauth_token_secret=def" gives "abc" and "def". It returns false
     * on an empty string, fewer than two pairs, or a pair without a value. tokenKey can already be
     * overwritten when the second pair fails.
     */
    static boolean parseToken(String response) {
		if(response == null || response.equals(""))
			return false;
    	
    	String[] arr = response.split("&");
		if (arr.length >= 2) {
			String str1 = arr[0];
			String str2 = arr[1];
			
			String[] token1 = str1.split("=");
			if(token1.length >= 2){
				tokenKey = token1[1];
				String[] token2 = str2.split("=");
				if (token2.length >= 2){
					tokenSecrect = token2[1];
					return true;
				}
			}									 
		}
	    return false;
			
	}
    
    /**
     * Replaces qqShare.cfg in app-private storage with the two properties that sendDirect reads
     * back through load(); returns false and reports on any write error.
     */
    private boolean saveData(String token, String tokenSecret){
		Properties p = new Properties();
		p.put("token", token);
		p.put("tokenSecret", tokenSecret);
		
		try
		{
			FileOutputStream fos = TengxunWeiboActivity.this.openFileOutput("qqShare.cfg",MODE_PRIVATE);
			p.store(fos, "用户个人数据");
			fos.close();
			return true;
		}catch (Exception e){
		  Log.i("Err", e.toString());
		  MobclickAgent.reportError(this, e.getMessage());
		}
		
		return false;
	}
    
    /**
     * Returns null when the file does not exist, and an empty Properties when reading it fails.
     * getFileStreamPath names the same file that openFileInput opens.
     */
    private Properties load(){
		Properties p = new Properties();
		
		try
		{
			File f=getFileStreamPath("qqShare.cfg");
		    if(!f.exists()){
		    	p = null;
		    }else{
		    	FileInputStream fis = TengxunWeiboActivity.this.openFileInput("qqShare.cfg");
				p.load(fis);
				fis.close();
		    }
		}
		catch (Exception e)
		{
			Log.i("Err", e.toString());
		}
		return p;
	}
    
    @Override
    protected void onDestroy(){
    	// Clearing the statics makes the next instance read fresh intent extras and fetch a new
    	// request token. The saved qqShare.cfg is kept.
    	tokenKey = null;
    	tokenSecrect = null;
    	verify = null;
    	response = null;
    	oauthToken = null;

    	api = null;
    	message = null;
    	type = -1;
    	super.onDestroy();
    }
      
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// RESULT_OK from the browser closes this activity too. The two result-code checks are
		// independent.
		if(resultCode == Activity.RESULT_OK)
			finish();
		
		if(resultCode == 100){		
			// Result code 100 is expected to carry the verifier extra; data is used without a null
			// check.
			String v = data.getStringExtra("verify");
			syncRequest(v);		
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Refills the input box from the static message on each resume.
		initMain();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
