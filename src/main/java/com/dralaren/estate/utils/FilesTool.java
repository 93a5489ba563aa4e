/*
 * Handles the app's file work: bitmaps from assets, a download cache keyed by URL, and the
 * favourites list kept as JSON text in a properties file in app-private storage. saveData and
 * jsToList are the two halves of the favourites round trip. saveData keeps only string, number and
 * boolean values; jsToList rebuilds maps from the collectList array. A caller reads load's
 * collectData property, parses it into a JSONObject and passes it to jsToList.
 */
package com.dralaren.estate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files: assets, the image cache and the saved favourites (collect.cfg, property collectData).
 */
public class FilesTool {

	private static final String COLLECT_FILE = "collect.cfg";

	/**
	 * Any error gives null; a file that isn't an image also decodes to null.
	 */
	public static Bitmap getImageFromAssetFile(Context ctx, String fileName) {
		try {
			InputStream is = ctx.getAssets().open(fileName);
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			Log.i("FilesTool", e.toString());
			return null;
		}
	}

	/**
	 * The name is the url's MD5 plus everything from its last dot, so a .jpg url keeps .jpg. dir
	 * is joined as plain text and needs its trailing separator; a url with no dot makes substring
	 * throw.
	 */
	private static File cachePath(String url, String dir) {
		return new File(dir + MD5.MD5Encode(url) + url.substring(url.lastIndexOf(".")));
	}

	/**
	 * The local copy of url in dir, named by the MD5 of the url plus its extension; it is
	 * downloaded only when not there yet. Any failure throws.
	 */
	public static Uri cacheFile(String url, String dir) throws Exception {
		File file = cachePath(url, dir);
		// An existing file is returned as it is, with no check of its size or age.
		if (!file.exists()) {
			new File(dir).mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A non-200 answer throws before the file is opened, so no empty file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode() + ": " + url);
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			// finally closes both streams even when copying fails.
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0) {
					fos.write(buf, 0, n);
				}
			} finally {
				fos.close();
				is.close();
			}
		}
		return Uri.fromFile(file);
	}

	public static void deleteCache(String url, String dir) {
		try {
			// Deletes the path cacheFile would use; a missing file is not an error.
			cachePath(url, dir).delete();
		} catch (Exception e) {
			Log.i("FilesTool", e.toString());
		}
	}

	public static Bitmap getBitmapByUrlCache(Context ctx, String url) throws Exception {
		// Caches under /sdcard/estate/; decodeFile gives null for a file it can't decode.
		return BitmapFactory.decodeFile(cacheFile(url, "/sdcard/estate/").getPath());
	}

	/**
	 * The saved favourites, or null when none were ever saved.
	 */
	public static Properties load(Context ctx) {
		// Null tells "never saved" apart from an unreadable file, which yields empty Properties.
		if (!ctx.getFileStreamPath(COLLECT_FILE).exists()) {
			return null;
		}
		Properties properties = new Properties();
		try {
			FileInputStream fis = ctx.openFileInput(COLLECT_FILE);
			properties.load(fis);
			fis.close();
		} catch (Exception e) {
			Log.i("FilesTool", e.toString());
		}
		return properties;
	}

	/**
	 * Saves the list as JSON text under collectData; values that are not JSON (the bitmaps under
	 * listImage) are left out.
	 */
	public static boolean saveData(Context ctx, List<Map<String, Object>> list) {
		try {
			JSONArray array = new JSONArray();
			for (Map<String, Object> item : list) {
				JSONObject jo = new JSONObject();
				for (Map.Entry<String, Object> e : item.entrySet()) {
					Object v = e.getValue();
					// Bitmaps and any other non-JSON value are dropped, so the saved form holds
					// only text, numbers and booleans.
					if (v instanceof String || v instanceof Number || v instanceof Boolean) {
						jo.put(e.getKey(), v);
					}
				}
				array.put(jo);
			}
			JSONObject json = new JSONObject();
			json.put("collectList", array);
			Properties properties = new Properties();
			// The whole list is one property value holding the object with the collectList array;
			// store escapes it as properties text.
			properties.put("collectData", json.toString());
			// MODE_PRIVATE replaces the file, so each save writes the full list.
			FileOutputStream fos = ctx.openFileOutput(COLLECT_FILE, Context.MODE_PRIVATE);
			properties.store(fos, "collect");
			fos.close();
			return true;
		} catch (Exception e) {
			Log.i("FilesTool", e.toString());
			return false;
		}
	}

	public static ArrayList<Map<String, Object>> jsToList(JSONObject json) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray array = json.optJSONArray("collectList");
		// A missing collectList gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject jo = array.optJSONObject(i);
			Map<String, Object> item = new HashMap<String, Object>();
			Iterator<?> keys = jo.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				item.put(key, jo.opt(key));
			}
			// These three are put again as ints, so readers can cast them to Integer: optInt turns
			// 12.0 or "12" into 12 and a missing key into 0.
			item.put("xiaoquid", jo.optInt("xiaoquid"));
			item.put("360num", jo.optInt("360num"));
			item.put("listDate", jo.optInt("listDate"));
			list.add(item);
		}
		return list;
	}
}
