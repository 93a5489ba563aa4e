/*
 * Keeps Sina Weibo sign-in state for the whole process across activities: ShareActivity stores the
 * message and the request token, and updateWeibo posts that message with a token pair. clearData
 * drops the instance, so the next getInstance starts empty. The state lives only in static memory
 * and is gone if the process ends.
 */
package com.dralaren.estate.share;

import android.content.Context;

import com.mobclick.android.MobclickAgent;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * Holds the Sina Weibo sign-in state between ShareActivity, the browser and
 * XinlangOAuthedActivity: the request token, the access token and the message to post.
 */
public class OAuthConstant {

	private static OAuthConstant instance = null;

	private RequestToken requestToken;
	private AccessToken accessToken;
	private String message;

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Posts the held message with the given token pair; false when the service refuses it.
	 */
	public static boolean updateWeibo(String token, String tokenSecret, Context ctx) {
		try {
			Weibo weibo = new Weibo();
			weibo.setToken(token, tokenSecret);
			// After clearData, getInstance makes a fresh instance whose message is null.
			weibo.updateStatus(getInstance().message);
			return true;
		} catch (WeiboException e) {
			MobclickAgent.reportError(ctx, e.getMessage());
			return false;
		}
	}

	/**
	 * Synchronized like getInstance, so a reset and a lazy creation can't interleave.
	 */
	public static synchronized void clearData() {
		instance = null;
	}
}
