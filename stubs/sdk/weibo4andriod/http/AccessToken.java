// Stand-in for the Sina Weibo SDK (weibo4andriod) AccessToken: a token pair
// issued by the stand-in's RequestToken.
package weibo4andriod.http;

public class AccessToken {

	private final String token;
	private final String tokenSecret;

	AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
