package com.dralaren.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dralaren.estate.components.WebBrowserActivity;
import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.share.ShareActivity;
import com.dralaren.estate.share.XinlangOAuthedActivity;

/** The web page screen and its embedded browser. */
public class WebPageJobTest extends AppTestCase {

	private static final String NEWS = "http://www.estate-app.example/pages/news.html?city=7&kind=recommends&n=1";

	private static WebView webView(Activity browser) {
		return (WebView) browser.findViewById(R.id.webView);
	}

	private static WebView childWebView(WebGroupActivity page) {
		Activity child = page.getLocalActivityManager().getActivity("webgroupView");
		assertEquals(WebBrowserActivity.class, child.getClass());
		return webView(child);
	}

	/** Opens the share dialog and taps one of its buttons. */
	private Intent share(WebGroupActivity page, int button) {
		page.findViewById(R.id.shareBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return nextStarted();
	}

	@Test
	public void webPageShowsTheUrlAndSharesIt() {
		// the extras HouseMarketGroupActivity passes for a row
		Intent intent = new Intent(app(), WebGroupActivity.class).putExtra("url", NEWS).putExtra("isShareDialog", 1)
				.putExtra("imgPath", "http://img.estate.example/pics/news2.jpg").putExtra("title", "广州楼市一周成交量环比上涨三成");
		WebGroupActivity page = start(WebGroupActivity.class, intent);
		assertEquals("广州楼市一周成交量环...", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(NEWS, shadowOf(childWebView(page)).getLastLoadedUrl());

		Intent sina = share(page, R.id.btnXinlang);
		assertEquals(ShareActivity.class.getName(), sina.getComponent().getClassName());
		assertEquals(1, sina.getIntExtra("type", 0));
		assertTrue(sina.getStringExtra("message").startsWith("广州楼市一周成交量环比上涨三成\n" + NEWS + "  下载："));
		assertEquals("http://img.estate.example/pics/news2.jpg", sina.getStringExtra("imgPath"));
		Intent tencent = share(page, R.id.btnTenxun);
		assertEquals(2, tencent.getIntExtra("type", 0));
		assertEquals(sina.getStringExtra("message"), tencent.getStringExtra("message"));
		assertNull(share(page, R.id.btnCancel));

		page.findViewById(R.id.backBtn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void webPageWithoutHttpSaysOperationFailed() {
		// DetailNewsActivity's extras: no share button; no title: 详情
		WebGroupActivity page = start(WebGroupActivity.class,
				new Intent(app(), WebGroupActivity.class).putExtra("url", "www.estate-app.example/pages/news.html"));
		assertEquals(View.GONE, page.findViewById(R.id.shareBtn).getVisibility());
		assertEquals("详情", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertNull(shadowOf(childWebView(page)).getLastLoadedUrl());
		assertEquals("操作失误！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pageAlertAndConfirmAnswerThePage() {
		WebGroupActivity page = start(WebGroupActivity.class, new Intent(app(), WebGroupActivity.class).putExtra("url", NEWS));
		WebView web = childWebView(page);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final List<Boolean> answers = new ArrayList<Boolean>();
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				answers.add(result.getResult());
			}
		};

		assertTrue(chrome.onJsAlert(web, NEWS, "收藏成功", new JsResult(receiver)));
		answer("温馨提示", "收藏成功", DialogInterface.BUTTON_POSITIVE);
		// Robolectric's JsResult records cancel() instead of answering the receiver
		JsResult declined = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, NEWS, "确定删除吗？", declined));
		answer("删除确认", "确定删除吗？", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(shadowOf(declined).wasCancelled());
		chrome.onJsConfirm(web, NEWS, "确定删除吗？", new JsResult(receiver));
		answer("删除确认", "确定删除吗？", DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(true, true), answers);
	}

	private static void answer(String title, String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void oauthLinksReturnTheVerifierOrOpenTheSinaCallback() {
		// as TengxunWeiboActivity opens it, for a result
		WebBrowserActivity qq = start(WebBrowserActivity.class, new Intent(app(), WebBrowserActivity.class)
				.putExtra("url", "http://open.t.qq.com/cgi-bin/authorize?oauth_token=t1").putExtra("title", "腾讯微博同步验证"));
		WebViewClient client = shadowOf(webView(qq)).getWebViewClient();
		client.shouldOverrideUrlLoading(webView(qq), "qweibook://qweibo.sdhjob.com/?oauth_token=t1&oauth_verifier=V123");
		assertEquals(100, shadowOf(qq).getResultCode());
		assertEquals("V123", shadowOf(qq).getResultIntent().getStringExtra("verify"));
		assertTrue(qq.isFinishing());

		// as ShareActivity opens it for Sina; an ordinary link stays in the browser
		WebBrowserActivity sina = start(WebBrowserActivity.class, new Intent(app(), WebBrowserActivity.class)
				.putExtra("url", "http://api.weibo.example/oauth/authorize?oauth_token=s1"));
		client = shadowOf(webView(sina)).getWebViewClient();
		client.shouldOverrideUrlLoading(webView(sina), "http://api.weibo.example/oauth/login");
		assertEquals("http://api.weibo.example/oauth/login", shadowOf(webView(sina)).getLastLoadedUrl());
		assertFalse(sina.isFinishing());
		client.shouldOverrideUrlLoading(webView(sina), "weiboestateandriod://OAuthActivity?oauth_token=s1&oauth_verifier=V9");
		Intent callback = nextStarted();
		assertEquals("V9", callback.getData().getQueryParameter("oauth_verifier"));
		assertEquals(XinlangOAuthedActivity.class.getName(),
				app().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		assertTrue(sina.isFinishing());
	}
}
