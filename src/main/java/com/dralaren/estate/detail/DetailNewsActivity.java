/*
 * Shows a full-screen, paged news list for one xiaoquID taken from the launching Intent. onCreate
 * builds the layout, shows a spinner and starts LoadMainTask, whose background getData call
 * fetches the first page of JSON; its onPostExecute builds the ListView over the shared mListItem
 * list and starts LoadImageTask, which swaps placeholder thumbnails for downloaded, rounded ones
 * and then refreshes the adapter. The last row is always an empty map drawn as a load-more row.
 * Tapping it bumps page and runs LoadSecondTask, which appends the next page and rebuilds the
 * list, while other rows open WebGroupActivity with the row's url and title.
 */
package com.dralaren.estate.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailNewsActivity extends Activity {
	private final String TAG = "DetailNews";
	/**
	 * Fallback id; onCreate overwrites it from the "xiaoquid" extra, with the same fallback, and
	 * getData sends it with every request.
	 */
	private int xiaoquID = 25141;
	private ListView listView;
	/**
	 * Shared by the adapter, the tasks and the click listener. Each map holds listImage,
	 * listImagePath, listTitle, listDate and listUrl, except the trailing empty map behind the
	 * load-more row.
	 */
	private List<Map<String, Object>> mListItem;
	/**
	 * Screen width in pixels, read once in onCreate; it picks the thumbnail size, the spinner
	 * offset and how far LoadSecondTask scrolls back.
	 */
	private int winWidth = 0;
	private Bitmap defaultAvatar = null;
	private LinearLayout bodyView;
	private ImageButton backBtn;
	private TextView tvTitle;
	private MyAdapter adapter;
	private ImageView loadingView;
	private Animation anim;
	/**
	 * Page sent with each request; raised before each LoadSecondTask and lowered again by getData
	 * when a fetch fails.
	 */
	private int page = 1;
	/**
	 * Set when a page comes back empty; LoadSecondTask then shows an end notice instead of loading
	 * images.
	 */
	private boolean isFinish = false;
	/**
	 * Position of the tapped load-more row, kept so LoadSecondTask can scroll back near it after
	 * rebuilding the list.
	 */
	private int lastChildIndex = 0;
	private RelativeLayout root = null;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which happens
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Wrapping the inflated layout in a RelativeLayout lets showLoadingDialog lay the spinner
		// over it.
		root = new RelativeLayout(DetailNewsActivity.this);
		rootView = LayoutInflater.from(DetailNewsActivity.this).inflate(R.layout.webgroup, null);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		root.addView(rootView, lpRoot);
		setContentView(root);
		xiaoquID = this.getIntent().getIntExtra("xiaoquid", 25141);
		Display dis = this.getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		// Decoded once; getData gives every new item a rounded copy of it as a placeholder, and
		// reflushImages falls back to it.
		defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.smallpic2);
		initMainView();
		LoadMainTask asynTask = new LoadMainTask();
		// The spinner stays up until LoadMainTask.onPostExecute removes it.
		this.showLoadingDialog();
		asynTask.execute("");
	}

	private void initMainView() {
		bodyView = (LinearLayout) rootView.findViewById(R.id.webBody);
		backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DetailNewsActivity.this.finish();
			}
		});
		String strTitle = this.getIntent().getStringExtra("title");
		if (strTitle == null) {
			strTitle = "楼盘新闻";
		}
		// Long titles are cut: a 15-character title keeps its first 12 characters plus "...".
		if (strTitle.length() > 12) {
			strTitle = strTitle.substring(0, 12) + "...";
		}
		tvTitle.setText(strTitle);

		// Built here but only attached to root by showLoadingDialog.
		loadingView = new ImageView(DetailNewsActivity.this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Scales an offset of 220 on a 320-pixel-wide screen, so at winWidth 480 the margin is 330
		// pixels.
		lpLoading.topMargin = winWidth * 220 / 320;
		loadingView.setLayoutParams(lpLoading);
		anim = AnimationUtils.loadAnimation(DetailNewsActivity.this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// Repeats forever, so it spins until removeLoadingDialog clears it.
		anim.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * 显示加载动画
	 * 
	 * @return void
	 */
	private void showLoadingDialog() {
		// addView throws if loadingView already has a parent, so every call must be matched by
		// removeLoadingDialog before the next one.
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);
		loadingView.invalidate();
		root.invalidate();
	}

	/**
	 * 移除加载动画
	 * 
	 * @return void
	 */
	private void removeLoadingDialog() {
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		// Detaching sets getParent back to null, which is what itemListener checks before it
		// starts another load.
		root.removeView(loadingView);
		root.invalidate();
	}

	/**
	 * Renders mListItem: the last position as a text row, every other position from list_item2
	 * with thumbnail, title and date.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {

			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItem.size();
		}

		/**
		 * The click listener reads mListItem by position directly, so these stubs are not used by
		 * the code shown.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// This row is a fresh TextView with no tag; if the ListView later offers it as
			// convertView, the getTag check below forces a new inflate instead of a bad cast.
			if (position == mListItem.size() - 1) {
				TextView view = new TextView(DetailNewsActivity.this);
				view.setText("查看更多...");
				view.setTextColor(Color.rgb(208, 27, 9));
				view.setTextSize(18);
				view.setGravity(Gravity.CENTER);
				view.setBackgroundResource(R.drawable.list_selector4);
				return view;
			}

			try {
				ViewHolder holder = null;

				if (convertView == null || convertView.getTag() == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item2, null);
					convertView.setBackgroundResource(R.drawable.list_selector);
					holder.listImage = (ImageView) convertView.findViewById(R.id.listImage);
					// Thumbnail size in pixels by screen width: 480 and up gets 103x106, 241 to
					// 479 gets 68x70, 240 or less gets 64x60.
					if (winWidth >= 480) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(103, 106);
						lpContainer.setMargins(5, 5, 3, 5);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
					} else if (winWidth > 240 && winWidth < 480) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(68, 70);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
					} else if (winWidth <= 240) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(64, 60);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					holder.content = (TextView) convertView.findViewById(R.id.listContent);
					holder.date = (TextView) convertView.findViewById(R.id.listDate);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// The item bitmap is the background, and flag360_none is drawn over it as the
				// foreground image.
				holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap) mListItem.get(position).get("listImage")));
				holder.listImage.setImageResource(R.drawable.flag360_none);
				String title = (String) mListItem.get(position).get("listTitle");
				// Titles over 28 characters are cut to 28 plus "...".
				if (title.length() > 28) {
					title = title.substring(0, 28) + "...";
				}
				holder.content.setText(title);
				holder.date.setText((String) mListItem.get(position).get("listDate"));
			} catch (Exception e) {
				Log.i(TAG, "getView::" + e.getMessage());
				MobclickAgent.reportError(DetailNewsActivity.this, e.getMessage());
			}
			return convertView;
		}
	}

	/**
	 * Stored in each row's tag so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView listImage;
		public TextView content;
		public TextView date;
	}

	/**
	 * Runs on a background thread from LoadImageTask and walks the whole list each time, earlier
	 * pages included. Each item with a non-blank listImagePath is cached under /sdcard/estate/,
	 * decoded, scaled to 100x100 and rounded with radius 10. The trailing empty map has no path,
	 * so it is skipped.
	 */
	public void reflushImages() {
		for (int i = 0; i < mListItem.size(); i++) {
			Bitmap bm = null;
			Map<String, Object> item = mListItem.get(i);
			String path = (String) item.get("listImagePath");
			if (path != null && !path.trim().equals("")) {
				try {
					Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
					InputStream is = this.getContentResolver().openInputStream(uri);
					Bitmap tempBMP = BitmapFactory.decodeStream(is);
					is.close();
					bm = WebTools.getRoundedCornerBitmap(Bitmap.createScaledBitmap(tempBMP, 100, 100, true), 10);
					tempBMP.recycle();
				} catch (Exception ex) {
					Log.i(TAG, "getData" + ex.getMessage());
					// On any failure the cached file is deleted and the rounded default avatar
					// stands in for the picture.
					FilesTool.deleteCache(path, "/sdcard/estate/");
					bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10);
					MobclickAgent.reportError(DetailNewsActivity.this, ex.getMessage());
				}
				item.remove("listImage");
				item.put("listImage", bm);
			}
		}
	}

	/**
	 * Blocks on a network call, so call it only from a background task. It returns at most one
	 * page of items plus an empty trailing placeholder, also when the fetch or parse fails; then
	 * page is stepped back so the next tap on the placeholder asks for the same page again.
	 */
	public List<Map<String, Object>> getData() {
		// Asks for 10 items of the current page for this xiaoquID.
		String jsonUrl = "http://api2.hotspot.example:82/getHotspot?uid=123&xiaoquID=" + xiaoquID + "&count=10&page=" + page;
		String jsonStr = WebTools.getDataByHttpClient(jsonUrl);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			JSONObject result = new JSONObject(jsonStr);
			JSONArray recommendedList = result.getJSONArray("hotspot");
			// An empty hotspot array marks the end; the returned list is then only the trailing
			// empty map.
			if (recommendedList.length() <= 0) {
				isFinish = true;
			}
			int num = recommendedList.length();
			for (int i = 0; i < num; i++) {
				JSONObject temp = recommendedList.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				String s = "";
				// A blank pic leaves listImagePath empty, so reflushImages keeps the placeholder
				// for that item.
				if (temp.getString("pic") != null && !temp.getString("pic").trim().equals("")) {
					s = temp.getString("pic");
				}
				// Each item gets its own rounded copy, so onDestroy can recycle every listImage
				// separately.
				Bitmap bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10);
				item.put("listImage", bm);
				item.put("listImagePath", s);
				item.put("listTitle", temp.getString("subject"));
				item.put("listDate", temp.getString("dateline"));
				item.put("listUrl", temp.getString("url"));
				data.add(item);
			}
			// Empty trailing item backs the "load more" row
			Map<String, Object> item = new HashMap<String, Object>();
			data.add(item);
		} catch (Exception e) {
			e.printStackTrace();
			MobclickAgent.reportError(DetailNewsActivity.this, e.getMessage());
			page--;
			data.add(new HashMap<String, Object>());
		}
		return data;

	}

	private OnItemClickListener itemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == mListItem.size() - 1) {
				// A tap while the spinner shows is dropped: that page is still loading.
				if (loadingView.getParent() != null) {
					return;
				}
				LoadSecondTask asynTask = new LoadSecondTask();
				// Raised before the fetch; getData lowers it again if the request or parsing
				// fails.
				page++;
				lastChildIndex = position;
				showLoadingDialog();
				asynTask.execute("");
			} else {
				Intent intent = new Intent(DetailNewsActivity.this, WebGroupActivity.class);
				intent.putExtra("url", (String) mListItem.get(position).get("listUrl"));
				intent.putExtra("title", (String) mListItem.get(position).get("listTitle"));
				DetailNewsActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * mListItem is assigned in the background, and the adapter is only created afterwards in
	 * onPostExecute, so getCount does not see a null list.
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, String> {
		public LoadMainTask() {

		}

		@Override
		protected String doInBackground(Object... arg0) {
			mListItem = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String str) {
			// Clears whatever webBody holds before the list is added.
			bodyView.removeAllViews();
			listView = new ListView(DetailNewsActivity.this);

			adapter = new MyAdapter(DetailNewsActivity.this);
			listView.setAdapter(adapter);

			Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(), R.drawable.line);
			listView.setDivider(new BitmapDrawable(dividerBMP));
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setOnItemClickListener(itemListener);
			bodyView.addView(listView);
			bodyView.invalidate();
			removeLoadingDialog();
			// Images load after the list is shown, so rows first draw with placeholders.
			LoadImageTask asynTask = new LoadImageTask();
			asynTask.execute("");
		}
	}

	/**
	 * Fetches the next page off the UI thread, then on the UI thread appends it to mListItem and
	 * rebuilds the ListView with a new adapter instead of notifying the old one.
	 */
	private class LoadSecondTask extends AsyncTask<Object, Object, String> {
		private List<Map<String, Object>> temp;

		public LoadSecondTask() {

		}

		@Override
		protected String doInBackground(Object... arg0) {
			temp = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String str) {
			// Drops the old trailing empty map. temp always ends with its own empty map, which
			// becomes the new load-more row.
			mListItem.remove(mListItem.size() - 1);
			int num = temp.size();
			for (int i = 0; i < num; i++) {
				mListItem.add(temp.get(i));
			}
			listView = new ListView(DetailNewsActivity.this);
			bodyView.removeAllViews();

			adapter = new MyAdapter(DetailNewsActivity.this);
			listView.setAdapter(adapter);

			Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(), R.drawable.line);
			listView.setDivider(new BitmapDrawable(dividerBMP));
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setOnItemClickListener(itemListener);
			bodyView.addView(listView);
			bodyView.invalidate();

			// Steps back from the tapped row so it stays visible with the new rows below it: 5
			// rows on widths of 480 or more, 4 on 320 or more, else 3, with smaller steps near the
			// top. For example, lastChildIndex 9 at width 480 selects 4, and lastChildIndex 1
			// selects 0.
			int index = lastChildIndex;
			if (lastChildIndex - 5 >= 0 && winWidth >= 480) {
				index = lastChildIndex - 5;
			} else if (lastChildIndex - 4 >= 0 && winWidth >= 320) {
				index = lastChildIndex - 4;
			} else if (lastChildIndex - 3 >= 0) {
				index = lastChildIndex - 3;
			} else if (lastChildIndex - 2 >= 0) {
				index = lastChildIndex - 2;
			} else if (lastChildIndex - 1 >= 0) {
				index = lastChildIndex - 1;
			}
			listView.setSelection(index);
			removeLoadingDialog();
			// When the end has been reached, images for this batch are not loaded and a dialog
			// tells the user the list is over.
			if (isFinish) {
				new AlertDialog.Builder(DetailNewsActivity.this).setTitle("温馨提示").setMessage("到底啦！").setNegativeButton("我知道了", null).show();
			} else {
				LoadImageTask task = new LoadImageTask();
				task.execute("");
			}
		}
	}

	/**
	 * reflushImages changes the maps the adapter reads. notifyDataSetChanged then runs on the UI
	 * thread on whichever adapter the field holds at that time.
	 */
	private class LoadImageTask extends AsyncTask<Object, Object, String> {
		public LoadImageTask() {

		}

		@Override
		protected String doInBackground(Object... arg0) {
			reflushImages();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			adapter.notifyDataSetChanged();
			listView.invalidate();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Recycles every listImage bitmap still held, then empties the list.
		if (mListItem != null) {
			int num = mListItem.size();
			for (int i = 0; i < num; i++) {
				if (mListItem.get(i).get("listImage") != null) {
					((Bitmap) mListItem.get(i).get("listImage")).recycle();
				}
			}
			mListItem.clear();
		}
		// Only a hint to the runtime to collect garbage.
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause in onPause so the agent can track when this screen is
		// in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
