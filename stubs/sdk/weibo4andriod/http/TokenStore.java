// Part of the Sina Weibo SDK (weibo4andriod) stand-in, not of the real SDK:
// remembers the request and access tokens the stand-in has issued.
package weibo4andriod.http;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TokenStore {

	/** Request tokens issued: token -> secret. */
	private static final Map<String, String> requestTokens = Collections
			.synchronizedMap(new HashMap<String, String>());
	/** Request tokens already exchanged for an access token. */
	private static final Set<String> usedRequestTokens = Collections
			.synchronizedSet(new HashSet<String>());
	/** Access tokens issued, each as token + "&" + secret. */
	private static final Set<String> accessTokens = Collections
			.synchronizedSet(new HashSet<String>());

	private static final SecureRandom random = new SecureRandom();

	private TokenStore() {
	}

	/** A fresh random hex string, safe in URLs and query strings. */
	static String randomHex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** Issues a fresh request token pair. */
	public static RequestToken newRequestToken(String callbackURL) {
		String t = randomHex();
		String s = randomHex();
		requestTokens.put(t, s);
		return new RequestToken(t, s, callbackURL);
	}

	/**
	 * Exchanges an issued, unused request token for a fresh access token pair;
	 * null when the request token was not issued here or is used up.
	 */
	static AccessToken exchange(String token, String tokenSecret) {
		// Locking the synchronized set itself, its own monitor, makes the lookup, the used check
		// and the marking one step, so two threads exchanging one token can't both succeed.
		synchronized (usedRequestTokens) {
			String s = requestTokens.get(token);
			if (s == null || !s.equals(tokenSecret)
					|| usedRequestTokens.contains(token)) {
				return null;
			}
			usedRequestTokens.add(token);
		}
		AccessToken at = new AccessToken(randomHex(), randomHex());
		accessTokens.add(at.getToken() + "&" + at.getTokenSecret());
		return at;
	}

	public static boolean isAccessToken(String token, String tokenSecret) {
		return token != null && tokenSecret != null
				&& accessTokens.contains(token + "&" + tokenSecret);
	}
}
