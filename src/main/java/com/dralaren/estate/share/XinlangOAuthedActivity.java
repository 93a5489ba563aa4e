/*
 * Finishes Sina Weibo sharing when opened with the OAuth callback URI. The token exchange and the
 * post both go through the OAuthConstant singleton, which must still hold the request token from
 * the authorization step. Success is judged by updateWeibo's boolean alone. The activity finishes
 * after either outcome and sets RESULT_OK only on success. onDestroy calls
 * OAuthConstant.clearData, so the singleton's state lasts only until this activity ends.
 */
package com.dralaren.estate.share;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;

import java.io.FileOutputStream;
import java.util.Properties;

import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * Handles the Sina Weibo OAuth callback: gets the access token, posts the
 * message and saves the token.
 */
public class XinlangOAuthedActivity extends Activity {
	ImageButton backBtn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_default);
		backBtn = (ImageButton) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The callback URI's oauth_verifier is exchanged using the request token held by
		// OAuthConstant. The exchange and the post go over the network, so they run off the UI
		// thread; their answer is shown on it.
		final Uri uri = getIntent().getData();
		final RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
		new AsyncTask<Object, Object, AccessToken>() {
			// Stays false unless updateWeibo returns true, including when the exchange throws.
			private boolean st = false;

			@Override
			protected AccessToken doInBackground(Object... params) {
				try {
					final AccessToken accessToken = requestToken
							.getAccessToken(uri.getQueryParameter("oauth_verifier"));
					// Stored on the singleton before posting, so updateWeibo and later callers can
					// find it.
					OAuthConstant.getInstance().setAccessToken(accessToken);
					st = OAuthConstant.updateWeibo(accessToken.getToken(),
							accessToken.getTokenSecret(), XinlangOAuthedActivity.this);
					return accessToken;
				} catch (WeiboException e) {
					e.printStackTrace();
					MobclickAgent.reportError(XinlangOAuthedActivity.this, e.getMessage());
				}
				// Reached only after a WeiboException. st is still false, so onPostExecute never
				// dereferences the null token.
				return null;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (st) {
					Toast.makeText(getApplicationContext(),
							"恭喜你发表成功！", Toast.LENGTH_LONG).show();
					// Saved only after a successful post.
					saveData(accessToken.getToken(), accessToken.getTokenSecret());
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "抱歉，发表失败，请联系作者！",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}.execute("");
	}

	/**
	 * Uses the same token/tokenSecret format as the Tencent share, but writes to sinaShare.cfg,
	 * overwriting it in app-private storage.
	 */
	private boolean saveData(String token, String tokenSecret) {
		Properties p = new Properties();
		p.put("token", token);
		p.put("tokenSecret", tokenSecret);

		try {
			FileOutputStream fos = XinlangOAuthedActivity.this
					.openFileOutput("sinaShare.cfg", MODE_PRIVATE);
			p.store(fos, "用户个人数据");
			fos.close();
			return true;
		} catch (Exception e) {
			Log.i("Err", e.toString());
			MobclickAgent.reportError(this, e.getMessage());
		}

		return false;
	}

	@Override
	public void onDestroy() {
		OAuthConstant.clearData();
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
