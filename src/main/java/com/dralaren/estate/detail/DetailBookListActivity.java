/*
 * Shows the first level of a property's book contents as a list. onCreate reads the estate id from
 * the intent, builds the screen, shows a spinning loading image and starts LoadMainTask. On a
 * background thread, getData fetches JSON for that id and fills both mListItem and the parallel
 * webUrls array. onPostExecute then attaches a ListView backed by MyAdapter and removes the
 * spinner. Tapping a row opens DetailWebBookActivity with every page URL and the tapped index, so
 * that screen can page through all entries.
 */
package com.dralaren.estate.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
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
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.utils.WebTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 楼书目录列表，第1级目录
 * 
 */
public class DetailBookListActivity extends Activity {

	private Animation anim;
	private ImageView loadingView;
	private LinearLayout bodyView;
	private ImageButton backBtn;
	private TextView tvTitle;
	private String title;
	private List<Map<String, Object>> mListItem;
	private View rootView;
	private String[] webUrls;
	/**
	 * Replaced in onCreate by the intent extra, or by the fallback there when the extra is absent.
	 */
	private int xiaoquId = 4;
	private int winWidth = 0;
	private RelativeLayout root = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 去掉状态栏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The inflated layout is wrapped in a RelativeLayout so the loading image can later be
		// overlaid on it and taken off again.
		root = new RelativeLayout(this);
		LayoutInflater flater = LayoutInflater.from(this);
		rootView = flater.inflate(R.layout.webgroup, null);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		root.addView(rootView, lpRoot);

		setContentView(root);

		// 获取小区id
		Intent tmpIntent = getIntent();
		xiaoquId = tmpIntent.getIntExtra("xiaoquId", 25141);
		title = tmpIntent.getStringExtra("title");

		// 获取窗口宽度
		Display dis = this.getWindowManager().getDefaultDisplay();
		// Stored before initMainView because the loading image's top margin is scaled from it.
		winWidth = dis.getWidth();

		// Must run before showLoadingDialog, which uses the loadingView and anim created here.
		initMainView();

		LoadMainTask asynTask = new LoadMainTask();
		showLoadingDialog();

		asynTask.execute("");

	}

	// 初始化界面
	private void initMainView() {
		bodyView = (LinearLayout) rootView.findViewById(R.id.webBody);

		backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		String t = getIntent().getStringExtra("title");
		t = "楼书目录";

		// Caps the header at 12 characters plus an ellipsis; a 14-character title keeps its first
		// 12 characters followed by "...".
		if (t.length() > 12) {
			t = t.substring(0, 12) + "...";
		}
		tvTitle.setText(t);
		tvTitle.setTextColor(Color.WHITE);

		// 初始化 loading
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Scales a 220-pixel offset designed for a 320-pixel-wide screen, so a 480-pixel-wide
		// display gives 220 * 480 / 320 = 330.
		lpLoading.topMargin = 220 * winWidth / 320;
		loadingView.setLayoutParams(lpLoading);

		// 初始化 loading动画
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// The rotation repeats until removeLoadingDialog clears it.
		anim.setRepeatCount(Animation.INFINITE);
	}

	// 显示加载动画
	private void showLoadingDialog() {
		// Adds the shared loadingView to root; it has to be removed again before it can be
		// re-added, because a view can have only one parent.
		root.addView(loadingView);

		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);

		loadingView.invalidate();
		root.invalidate();
	}

	// 移除加载动画
	private void removeLoadingDialog() {
		loadingView.clearAnimation();

		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();

		root.removeView(loadingView);
		root.invalidate();
	}

	/**
	 * 获取楼书数据
	 */
	public List<Map<String, Object>> getData() {
		// Runs inside doInBackground, so the network call stays off the UI thread.
		String jsonStr = WebTools
				.getDataByHttpClient("http://api2.books.example:82/getBook?ID="
						+ xiaoquId);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		try {
			JSONObject jsonRoot = new JSONObject(jsonStr);
			JSONArray bookList = jsonRoot.getJSONArray("book");

			// webUrls is filled in the same order as the list items, so a row's position also
			// indexes its URL for the item-click handler.
			webUrls = new String[bookList.length()];
			int num = bookList.length();
			for (int i = 0; i < num; i++) {
				JSONObject temp = bookList.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("listTitle", temp.getString("subject"));
				// Every row starts unselected; MyAdapter reads this flag to show or hide the
				// selection mark.
				item.put("isSelected", false);
				item.put("htmls", temp.getString("url"));
				webUrls[i] = temp.getString("url");

				data.add(item);
			}

			return data;

		} catch (Exception e) {
			e.printStackTrace();
			MobclickAgent.reportError(this, e.getMessage());
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DetailBookListActivity.this, "网络链接超时，请稍后重新浏览！",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		return data;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 主界面数据加载线程
	private class LoadMainTask extends AsyncTask<Object, Object, String> {

		public LoadMainTask() {

		}

		@Override
		protected String doInBackground(Object... params) {
			// Assigning mListItem here, before onPostExecute builds the adapter, means getCount
			// sees the loaded list.
			mListItem = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			ListView listView = new ListView(DetailBookListActivity.this);
			MyAdapter adapter = new MyAdapter(DetailBookListActivity.this);

			listView.setAdapter(adapter);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setOnItemClickListener(itemListener);

			// Runs on the UI thread after the background load, so the list is added to the layout
			// only once its data is ready.
			bodyView.addView(listView);

			// 移除loading
			removeLoadingDialog();

		}
	}

	// 列表监听
	private OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent intent = new Intent(DetailBookListActivity.this,
					DetailWebBookActivity.class);

			// The whole URL array is passed with the tapped index as the start page, so the next
			// screen can move between entries beyond the tapped one.
			intent.putExtra("urls", webUrls);
			intent.putExtra("startPage", position);
			intent.putExtra("title", title);

			startActivity(intent);
		}
	};

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListItem.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			// Reuses recycled row views and their ViewHolder to avoid inflating and looking up
			// child views for every row.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.my_simple_list_item,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.selectedFlag = (ImageView) convertView
						.findViewById(R.id.selectFlag);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置标题
			String t = (String) mListItem.get(position).get("listTitle");
			// Row titles are capped at 15 characters plus an ellipsis, a looser limit than the 12
			// used for the header.
			if (t.length() > 15) {
				t = t.substring(0, 15) + "...";
			}
			holder.title.setText(t);

			// 设置是否选中标志
			boolean isSelected = (Boolean) mListItem.get(position).get(
					"isSelected");
			holder.selectedFlag.setVisibility(isSelected ? View.VISIBLE
					: View.INVISIBLE);

			return convertView;
		}
	}

	public final class ViewHolder {

		public ImageView selectedFlag;

		public TextView title;

	}

}
