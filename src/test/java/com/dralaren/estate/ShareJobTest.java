package com.dralaren.estate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.dralaren.estate.components.WebBrowserActivity;
import com.dralaren.estate.share.ShareActivity;
import com.dralaren.estate.share.TengxunWeiboActivity;
import com.dralaren.estate.share.XinlangOAuthedActivity;
import com.dralaren.estate.utils.FilesTool;
import com.weibo.tengxun.QWeiboSyncApi;

import weibo4andriod.Weibo;

/** Sharing to Tencent Weibo and Sina Weibo, from the share dialog's ShareActivity. */
public class ShareJobTest extends AppTestCase {

	private static final String IMG = "http://img.estate.example/pics/c1.jpg";

	/** ShareActivity as the share dialog starts it: it finishes and starts the next screen. */
	private Intent share(int type, String message) {
		ShareActivity dispatcher = start(ShareActivity.class, new Intent(app(), ShareActivity.class)
				.putExtra("type", type).putExtra("message", message).putExtra("imgPath", IMG));
		assertTrue(dispatcher.isFinishing());
		return nextStarted();
	}

	private ActivityController<TengxunWeiboActivity> tencent(String message) {
		Intent next = share(2, message);
		assertEquals(1, next.getIntExtra("type", 0));
		ActivityController<TengxunWeiboActivity> c = Robolectric.buildActivity(TengxunWeiboActivity.class, next).setup();
		// the SDK's calls wait for a background task: the screen is up before they answer
		assertTrue(bg.hasQueuedTasks());
		runTasks();
		return c;
	}

	/** The browser on the authorization page, then the service sending it to callback. */
	private WebBrowserActivity browse(Intent auth, String callback) {
		assertEquals(WebBrowserActivity.class.getName(), auth.getComponent().getClassName());
		WebBrowserActivity browser = start(WebBrowserActivity.class, auth);
		WebView web = (WebView) browser.findViewById(R.id.webView);
		assertEquals(auth.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		return browser;
	}

	private String[] lastPublished() {
		return QWeiboSyncApi.published.get(QWeiboSyncApi.published.size() - 1);
	}

	@Test
	public void tencentShareAuthorizesPublishesWithTheImageThenAtOnce() throws Exception {
		String pic = FilesTool.cacheFile(IMG, "/sdcard/estate/").getPath();
		ActivityController<TengxunWeiboActivity> c = tencent("分享珠江花园");
		TengxunWeiboActivity weibo = c.get();
		IntentForResult first = shadowOf(weibo).getNextStartedActivityForResult();
		assertEquals(500, first.requestCode);
		assertTrue(first.intent.getStringExtra("url").startsWith("https://open.t.qq.com/cgi-bin/authorize?oauth_token="));
		// back from the browser without authorizing, then 重新授权: a new authorization page
		shadowOf(weibo).receiveResult(first.intent, 0, null);
		weibo.findViewById(R.id.resetBtn).performClick();
		runTasks();
		IntentForResult auth = shadowOf(weibo).getNextStartedActivityForResult();
		assertEquals(500, auth.requestCode);
		assertNotEquals(first.intent.getStringExtra("url"), auth.intent.getStringExtra("url"));

		WebBrowserActivity browser = browse(auth.intent, "qweibook://qweibo.sdhjob?oauth_token=t&oauth_verifier=654321");
		int before = QWeiboSyncApi.published.size();
		shadowOf(weibo).receiveResult(auth.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		runTasks();
		assertEquals("恭喜您分享成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, QWeiboSyncApi.published.size());
		assertArrayEquals(new String[] { "分享珠江花园", pic }, lastPublished());
		assertTrue(weibo.isFinishing());
		assertTrue(app().getFileStreamPath("qqShare.cfg").exists());
		c.pause().stop().destroy();

		// the saved token: published at once
		shadowOf(app()).clearNextStartedActivities();
		c = tencent("再次分享");
		assertNull(nextStarted());
		assertArrayEquals(new String[] { "再次分享", pic }, lastPublished());
		c.pause().stop().destroy();
	}

	@Test
	public void tencentShareRefusedShowsTheServiceMessage() throws Exception {
		FileOutputStream out = app().openFileOutput("qqShare.cfg", 0);
		out.write("token=stale\ntokenSecret=stale\n".getBytes());
		out.close();
		int before = QWeiboSyncApi.published.size();
		ActivityController<TengxunWeiboActivity> c = tencent("分享珠江花园");
		assertEquals("check sign error", ShadowToast.getTextOfLatestToast());
		assertEquals(before, QWeiboSyncApi.published.size());
		c.pause().stop().destroy();
	}

	/** Type 1 up to XinlangOAuthedActivity, opened by the callback link the browser follows. */
	private XinlangOAuthedActivity sinaAuthorized(String message, String verifier) {
		Intent auth = share(1, message);
		assertTrue(auth.getStringExtra("url").startsWith("http://api.weibo.example/oauth/authorize?oauth_token="));
		browse(auth, "weiboestateandriod://OAuthActivity?oauth_token=t&oauth_verifier=" + verifier);
		Intent callback = nextStarted();
		assertEquals(XinlangOAuthedActivity.class.getName(),
				app().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		XinlangOAuthedActivity oauthed = Robolectric.buildActivity(XinlangOAuthedActivity.class, callback).setup().get();
		assertTrue(bg.hasQueuedTasks());
		runTasks();
		return oauthed;
	}

	@Test
	public void sinaShareAuthorizesInTheBrowserThenPostsAtOnce() {
		int before = Weibo.posted.size();
		XinlangOAuthedActivity oauthed = sinaAuthorized("新浪分享珠江花园", "123456");
		assertEquals("恭喜你发表成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, Weibo.posted.size());
		assertEquals("新浪分享珠江花园", Weibo.posted.get(before));
		assertTrue(oauthed.isFinishing());
		assertTrue(app().getFileStreamPath("sinaShare.cfg").exists());

		// the saved token: ShareActivity posts at once, no browser
		assertNull(share(1, "再次新浪分享"));
		assertEquals(before + 2, Weibo.posted.size());
		assertEquals("再次新浪分享", Weibo.posted.get(before + 1));
		assertEquals("恭喜你发表成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinaShareWithAnEmptyVerifierPostsNothing() {
		int before = Weibo.posted.size();
		sinaAuthorized("新浪分享珠江花园", "");
		assertEquals(before, Weibo.posted.size());
		assertFalse(app().getFileStreamPath("sinaShare.cfg").exists());
	}
}
