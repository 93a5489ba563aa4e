// Stand-in for the Sina Weibo SDK (weibo4andriod) RequestToken: exchanges
// itself for an access token without any network, once only.
package weibo4andriod.http;

import weibo4andriod.WeiboException;

public class RequestToken {

	private final String token;
	private final String tokenSecret;
	private final String callbackURL;

	RequestToken(String token, String tokenSecret, String callbackURL) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.callbackURL = callbackURL;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public String getAuthorizationURL() {
		return "http://api.weibo.example/oauth/authorize?oauth_token=" + token;
	}

	/** Refuses an empty verifier and a request token used before. */
	public AccessToken getAccessToken(String verifier) throws WeiboException {
		if (verifier == null || verifier.trim().length() == 0) {
			throw new WeiboException("40107:oauth_verifier is missing");
		}
		// Any non-blank verifier passes here; the service accepts only the one it showed the user
		// on authorization.
		AccessToken at = TokenStore.exchange(token, tokenSecret);
		if (at == null) {
			throw new WeiboException("40109:oauth_token is used or invalid");
		}
		return at;
	}
}
