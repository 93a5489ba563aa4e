/*
 * Routes a share request: type 2 forwards message and imgPath to TengxunWeiboActivity and finishes
 * at once, and any other type goes to Sina. For Sina, SinaTask reads sinaShare.cfg in the
 * background. With a saved token it posts the message directly; without one it fetches a request
 * token and opens its authorization page in WebBrowserActivity. The activity finishes once the
 * task's result is back on the UI thread.
 */
package com.dralaren.estate.share;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
 * own and finishes once the share is handed on.
 */
public class ShareActivity extends Activity {

	/**
	 * Given when asking for a request token; in OAuth the authorization page redirects to it when
	 * the user is done.
	 */
	private static final String CALLBACK = "weiboestateandriod://OAuthActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("message");
		String imgPath = getIntent().getStringExtra("imgPath");
		// A missing type counts as 1, so Sina is the default.
		if (getIntent().getIntExtra("type", 1) == 2) {
			Intent intent = new Intent(this, TengxunWeiboActivity.class);
			// The forwarded type is always 1, whatever this intent carried.
			intent.putExtra("type", 1);
			intent.putExtra("message", message);
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		} else {
			OAuthConstant.getInstance().setMessage(message);
			// The Sina calls go over the network, so they run off the UI thread; this finishes
			// once they have answered.
			new SinaTask().execute("");
			return;
		}
		finish();
	}

	private class SinaTask extends AsyncTask<Object, Object, RequestToken> {

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in order.
		 */
		private Properties p;
		/**
		 * Result of the direct post; it matters only when a saved token exists.
		 */
		private boolean posted;

		@Override
		protected RequestToken doInBackground(Object... params) {
			p = load();
			// A file without a token property falls through to the sign-in path.
			if (p != null && p.getProperty("token") != null) {
				posted = OAuthConstant.updateWeibo(p.getProperty("token"), p.getProperty("tokenSecret"), ShareActivity.this);
				return null;
			}
			try {
				// On failure the error is reported and null comes back, so onPostExecute shows
				// nothing and only finishes.
				return new Weibo().getOAuthRequestToken(CALLBACK);
			} catch (WeiboException e) {
				Log.i("Err", e.toString());
				MobclickAgent.reportError(ShareActivity.this, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (p != null && p.getProperty("token") != null) {
				// A saved token posts at once, as XinlangOAuthedActivity does after authorizing.
				if (posted) {
					Toast.makeText(getApplicationContext(), "恭喜你发表成功！", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "抱歉，发表失败，请联系作者！", Toast.LENGTH_SHORT).show();
				}
				// The state is reset after a direct post so the next share starts empty.
				OAuthConstant.clearData();
			} else if (requestToken != null) {
				// Kept in OAuthConstant for the step after the browser returns.
				OAuthConstant.getInstance().setRequestToken(requestToken);
				Intent intent = new Intent(ShareActivity.this, WebBrowserActivity.class);
				intent.putExtra("url", requestToken.getAuthorizationURL());
				startActivity(intent);
			}
			finish();
		}
	}

	private Properties load() {
		// No file means no saved sign-in; null sends SinaTask to the sign-in path.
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
