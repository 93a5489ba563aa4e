package com.dralaren.estate.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.components.WebBrowserActivity;

import java.io.FileInputStream;
import java.util.Properties;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.RequestToken;

/**
 * Dispatches a share (extras type 1 Sina / 2 Tencent, message, imgPath); it has no screen of its
 * own and finishes at once.
 */
public class ShareActivity extends Activity {

	private static final String CALLBACK = "weiboestateandriod://OAuthActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		String imgPath = getIntent().getStringExtra("imgPath");
		if (getIntent().getIntExtra("type", 1) == 2) {
			Intent intent = new Intent(this, TengxunWeiboActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("message", message);
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		} else {
			OAuthConstant.getInstance().setMessage(message);
			Properties p = load();
			if (p != null && p.getProperty("token") != null) {
				// A saved token posts at once, as XinlangOAuthedActivity does after authorizing.
				if (OAuthConstant.updateWeibo(p.getProperty("token"), p.getProperty("tokenSecret"), this)) {
					Toast.makeText(getApplicationContext(), "恭喜你发表成功！", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "抱歉，发表失败，请联系作者！", Toast.LENGTH_SHORT).show();
				}
				OAuthConstant.clearData();
			} else {
				try {
					RequestToken requestToken = new Weibo().getOAuthRequestToken(CALLBACK);
					OAuthConstant.getInstance().setRequestToken(requestToken);
					Intent intent = new Intent(this, WebBrowserActivity.class);
					intent.putExtra("url", requestToken.getAuthorizationURL());
					startActivity(intent);
				} catch (WeiboException e) {
					Log.i("Err", e.toString());
					MobclickAgent.reportError(this, e.getMessage());
				}
			}
		}
		finish();
	}

	private Properties load() {
		if (!getFileStreamPath("sinaShare.cfg").exists()) {
			return null;
		}
		Properties p = new Properties();
		try {
			FileInputStream fis = openFileInput("sinaShare.cfg");
			p.load(fis);
			fis.close();
		} catch (Exception e) {
			Log.i("Err", e.toString());
		}
		return p;
	}
}
