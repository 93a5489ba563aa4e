/*
 * Static helpers with no shared state: a blocking GET that returns text or null, a check of the
 * active network, and a corner rounder for bitmaps. Callers such as HouseMapGroupActivity.getData
 * and PrepareRoom.getData treat the null from getDataByHttpClient as failure.
 */
package com.dralaren.estate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Network helpers: plain GET requests, the connection state and rounded thumbnails.
 */
public class WebTools {

	/**
	 * Gets the url and returns its body as UTF-8 text, or null when the request fails. Characters
	 * that a URL can't carry as they are (a keyword typed in Chinese) go out percent-encoded.
	 */
	public static String getDataByHttpClient(String url) {
		try {
			// new URI must accept the string, and toASCIIString then percent-encodes non-ASCII
			// characters as UTF-8; a string URI rejects, such as one with a space, throws and
			// yields null.
			HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status but 200 counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			// The body is read as UTF-8 whatever charset the server names.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.i("WebTools", url + ": " + e);
			return null;
		}
	}

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network means no connection; a network still connecting counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * A new bitmap of the same size whose corners are rounded with the given radius.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// First an opaque rounded rectangle is drawn; SRC_IN then keeps the bitmap only where that
		// shape is, so the corners outside it stay transparent.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
