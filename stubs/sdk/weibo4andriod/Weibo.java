// Stand-in for the Sina Weibo SDK (weibo4andriod) entry class: no network. It
// issues its own OAuth tokens, and posted statuses are kept in Weibo.posted
// where a run or a test can read them.
package weibo4andriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import weibo4andriod.http.RequestToken;
import weibo4andriod.http.TokenStore;

public class Weibo {

	/** Every status posted successfully, in order. */
	public static final List<String> posted = Collections
			.synchronizedList(new ArrayList<String>());

	private String token;
	private String tokenSecret;

	public Weibo() {
	}

	/**
	 * No consumer key is set or checked in this stub; the SDK signs the token request with the
	 * app's key.
	 */
	public RequestToken getOAuthRequestToken(String callbackURL)
			throws WeiboException {
		return TokenStore.newRequestToken(callbackURL);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/** Posts only with an access token issued here and a non-empty status. */
	public void updateStatus(String status) throws WeiboException {
		if (!TokenStore.isAccessToken(token, tokenSecret)) {
			throw new WeiboException("40113:invalid access token");
		}
		if (status == null || status.trim().length() == 0) {
			throw new WeiboException("40012:content is null");
		}
		posted.add(status);
	}
}
