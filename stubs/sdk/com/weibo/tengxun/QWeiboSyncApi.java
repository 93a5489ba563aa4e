// Stand-in for the Tencent Weibo SDK's QWeiboSyncApi: no network. It issues
// its own OAuth tokens (answers shaped "oauth_token=..&oauth_token_secret=.."),
// and what it publishes is kept in QWeiboSyncApi.published ({content, pic})
// where a run or a test can read it.
package com.weibo.tengxun;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QWeiboSyncApi {

	/** Every message published successfully: {content, pic}; pic may be null. */
	public static final List<String[]> published = Collections
			.synchronizedList(new ArrayList<String[]>());

	/** Request tokens issued: token -> secret. */
	private static final Map<String, String> requestTokens = Collections
			.synchronizedMap(new HashMap<String, String>());
	/** Access tokens issued, each as token + "&" + secret. */
	private static final Set<String> accessTokens = Collections
			.synchronizedSet(new HashSet<String>());

	private static final SecureRandom random = new SecureRandom();

	public QWeiboSyncApi() {
	}

	private static String randomHex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * customKey and customSecret are ignored, so any app pair gets a token; the Tencent service
	 * signs and checks requests with them.
	 */
	public String getRequestToken(String customKey, String customSecret) {
		String t = randomHex();
		String s = randomHex();
		requestTokens.put(t, s);
		return "oauth_token=" + t + "&oauth_token_secret=" + s
				+ "&oauth_callback_confirmed=true";
	}

	/** "" (failure) unless the request pair was issued here and verify is given. */
	public String getAccessToken(String customKey, String customSecret,
			String requestToken, String requestTokenSecret, String verify) {
		if (requestToken == null || requestTokenSecret == null
				|| verify == null || verify.trim().length() == 0) {
			return "";
		}
		String s = requestTokens.get(requestToken);
		if (s == null || !s.equals(requestTokenSecret)) {
			return "";
		}
		String t = randomHex();
		String ts = randomHex();
		accessTokens.add(t + "&" + ts);
		return "oauth_token=" + t + "&oauth_token_secret=" + ts + "&name=user";
	}

	/** Answers JSON text: ret 0 on success, else a non-zero ret and a msg. */
	public String publishMsg(String customKey, String customSecret,
			String token, String tokenSecret, String content, String pic,
			QWeiboType.ResultType type) {
		// type is ignored: the answer is JSON even for ResultType_Xml, which asks the real service
		// for XML.
		if (token == null || tokenSecret == null
				|| !accessTokens.contains(token + "&" + tokenSecret)) {
			return answer(3, "check sign error", 1);
		}
		if (pic != null && !readable(pic)) {
			return answer(1, "图片不存在", 4);
		}
		published.add(new String[] { content, pic });
		return answer(0, "ok", 0);
	}

	/** Reads the whole file, as an upload would; false when it can't. */
	private static boolean readable(String path) {
		File f = new File(path);
		if (!f.isFile() || !f.canRead()) {
			return false;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			while (in.read(buf) != -1) {
			}
			return true;
		} catch (Exception e) {
			Log.w("QWeiboSyncApi", "cannot read " + path + ": " + e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** msg is one of the fixed texts in publishMsg: nothing to escape. */
	private static String answer(int ret, String msg, int errcode) {
		return "{\"ret\":" + ret + ",\"msg\":\"" + msg + "\",\"errcode\":"
				+ errcode + "}";
	}
}
