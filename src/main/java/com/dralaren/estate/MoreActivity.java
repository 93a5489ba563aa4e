/*
 * Shows a "more" menu whose rows depend on the launching intent's "type" extra and open either
 * native screens or web pages. onCreate sets up a fullscreen layout and title, then LoadMainTask
 * builds the rows with getData off the UI thread and, when done, attaches a ListView backed by
 * MyAdapter to the body container. Each row is a map with listTitle, isSelected and toUrl keys,
 * shared through mListItem by the adapter and the click listener. Three fixed URL values act as
 * markers that route to SettingActivity, CollectActivity or DetailNewsActivity, while any other
 * URL opens in WebGroupActivity. Type 100 hides the back button and asks for confirmation before
 * the back key finishes the screen.
 */
package com.dralaren.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.detail.DetailNewsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends Activity {

	/**
	 * Container in the webgroup layout; the ListView is added to it only after LoadMainTask
	 * finishes.
	 */
	private LinearLayout bodyView;
	private ImageButton backBtn;
	private TextView tvTitle;
	/**
	 * Row data shared by the adapter and the click listener; null until doInBackground assigns it.
	 */
	private List<Map<String, Object>> mListItem;
	/**
	 * Menu variant from the "type" extra: 0 builds the property menu, 100 the top-level menu with
	 * exit confirmation, and any other value yields an empty list.
	 */
	private int type = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.webgroup);

		// Read before initMainView and the load task, because both branch on it.
		type = this.getIntent().getIntExtra("type", 0);

		initMainView();

		LoadMainTask asynTask = new LoadMainTask();
		asynTask.execute("");
	}

	private void initMainView() {
		bodyView = (LinearLayout) this.findViewById(R.id.webBody);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
			}
		});

		// A missing title falls back to the default text, and titles over 12 characters are cut: a
		// 15-character title shows its first 12 characters plus "...".
		String strTitle = this.getIntent().getStringExtra("title");
		if (strTitle == null) {
			strTitle = "更多";
		}
		if (strTitle.length() > 12) {
			strTitle = strTitle.substring(0, 12) + "...";
		}
		tvTitle.setText(strTitle);

		// Runs after the title is set, so the fixed top-level title replaces any title that was
		// passed in.
		if (type == 100) {
			backBtn.setVisibility(View.GONE);
			tvTitle.setText("更多");
		}
	}

	/**
	 * Runs on LoadMainTask's worker thread and returns a new list whose order is the display
	 * order; every map sets isSelected to false.
	 */
	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		if (type == 0) {
			// Missing extras default to -1. Price and area enter the calculator URLs only when
			// positive, while tagid and xiaoquid go into the forum URL as they are, including -1.
			int tagid = this.getIntent().getIntExtra("tagid", -1);
			int xiaoquid = this.getIntent().getIntExtra("xiaoquid", -1);
			int price = this.getIntent().getIntExtra("price", -1);
			double area = this.getIntent().getDoubleExtra("area", -1);

			String toUrl = "http://www.realty-site.example/mobile/html/jisuan_1.htm"; 
			String toUrl2 = "http://www.realty-site.example/mobile/html/jisuan_2.htm"; 

			// The first parameter present starts the query with "?" and the next with "&": price
			// 500000 and area 90.0 give "?price=500000&area=90.0", area alone gives "?area=90.0",
			// and neither leaves the URL bare.
			if(price > 0) {
				toUrl += "?price=" + price;
				toUrl2 += "?price=" + price;
				if(area > 0) {
					toUrl += "&area=" + area;
					toUrl2 += "&area=" + area;
				}
			}else{
				if(area > 0) {
					toUrl += "?area=" + area;
					toUrl2 += "?area=" + area;
				}
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("listTitle", "等额本息购房计算器");
			map.put("isSelected", false);
			map.put("toUrl", toUrl);
			data.add(map);

			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("listTitle", "等额本金购房计算器");
			map2.put("isSelected", false);
			map2.put("toUrl", toUrl2);
			data.add(map2);
			
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("listTitle", "楼盘新闻");
			map3.put("isSelected", false);
			// Not loaded as a page; onItemClick matches this value and opens DetailNewsActivity
			// instead.
			map3.put("toUrl", "http://www.souhu.com");
			data.add(map3);

			Map<String, Object> map5 = new HashMap<String, Object>();
			map5.put("listTitle", "小区论坛");
			map5.put("isSelected", false);
			String toUrl4 = "http://www.realty-site.example/mobile.php?do=mtagaj&id="
					+ tagid + "&xiaoquid=" + xiaoquid;
			map5.put("toUrl", toUrl4);
			data.add(map5);
		} else if (type == 100) {

			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("listTitle", "等额本息购房计算器");
			map2.put("isSelected", false);
			map2.put("toUrl",
					"http://www.realty-site.example/mobile/html/jisuan_1.htm");
			data.add(map2);

			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("listTitle", "等额本金购房计算器");
			map3.put("isSelected", false);
			map3.put("toUrl",
					"http://www.realty-site.example/mobile/html/jisuan_2.htm");
			data.add(map3);

			Map<String, Object> map2s = new HashMap<String, Object>();
			map2s.put("listTitle", "个人设置");
			map2s.put("isSelected", false);
			// Marker value that onItemClick maps to SettingActivity.
			map2s.put("toUrl", "http://www.google.com");
			data.add(map2s);

			Map<String, Object> map31 = new HashMap<String, Object>();
			map31.put("listTitle", "优惠券");
			map31.put("isSelected", false);
			map31.put("toUrl", "http://www.realty-site.example/mobile.php?do=coupons");
			data.add(map31);

			Map<String, Object> map3s = new HashMap<String, Object>();
			map3s.put("listTitle", "楼盘收藏");
			map3s.put("isSelected", false);
			// Marker value that onItemClick maps to CollectActivity.
			map3s.put("toUrl", "http://www.sougou.com");
			data.add(map3s);

			Map<String, Object> map33 = new HashMap<String, Object>();
			map33.put("listTitle", "资讯收藏");
			map33.put("isSelected", false);
			map33.put("toUrl", "http://www.realty-site.example/mobile.php?do=collectlistaj");
			data.add(map33);

			Map<String, Object> map4 = new HashMap<String, Object>();
			map4.put("listTitle", "帮助");
			map4.put("isSelected", false);
			map4.put("toUrl", "http://www.realty-site.example/3ghome3d/m_html/help.html");
			data.add(map4);

			Map<String, Object> map5 = new HashMap<String, Object>();
			map5.put("listTitle", "关于我们");
			map5.put("isSelected", false);
			map5.put("toUrl",
					"http://www.realty-site.example/3ghome3d/m_html/about_us.html");
			data.add(map5);

		}

		return data;
	}

	
	
	
	//响应back事件
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			Log.i("Key", "Key down");
			 // Only the back key in type 100 is consumed here; other keys, and the back key in
			 // other types, fall through to the default handling.
			 switch (keyCode) {
			      case KeyEvent.KEYCODE_BACK:
			    	  if(type == 100){
			    		//检测到返回键被按下 
				    	    new AlertDialog.Builder(this)
				    	        .setTitle("退出确认")
				    	        .setMessage("是否确认退出天下楼盘吗?")
				    	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    	            public void onClick(DialogInterface dialog, int which) {
				    	            	// The negative button has a null listener, so it only
				    	            	// dismisses the dialog and leaves the activity open.
				    	            	MoreActivity.this.finish();
				    	            }
				    	        })
				    	        .setNegativeButton("取消", null)
				    	        .show();
				    	    // Returning true blocks the default back behaviour, so only the
				    	    // dialog's positive button finishes the activity.
				    	    return true;
			    	  }    
			}
			return super.onKeyDown(keyCode, event);
		}

	
	//--------------更多信息-------------------
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			// pos indexes mListItem directly, because the ListView built in onPostExecute has no
			// header rows.
			String url = (String) mListItem.get(pos).get("toUrl");
			
			// Exact string match, so marker values here and in getData must stay identical, or the
			// row falls through to WebGroupActivity with that literal address.
			if(url.equals("http://www.google.com")){  //个人设置
				Intent intent = new Intent(MoreActivity.this, SettingActivity.class);
				MoreActivity.this.startActivity(intent);
			}else if(url.equals("http://www.sougou.com")){ //楼盘收藏
				Intent intent = new Intent(MoreActivity.this, CollectActivity.class);
				MoreActivity.this.startActivity(intent);
			}else if(url.equals("http://www.souhu.com")){//楼盘新闻
				Intent intent = new Intent(MoreActivity.this, DetailNewsActivity.class);
				// Forwards the caller's xiaoquid extra. Unlike getData, which defaults to -1, this
				// falls back to a fixed id when the extra is absent.
				intent.putExtra("xiaoquid", MoreActivity.this.getIntent().getIntExtra("xiaoquid", 25141));
				MoreActivity.this.startActivity(intent);
			}else{
				Intent intent = new Intent(MoreActivity.this, WebGroupActivity.class);
				
				intent.putExtra("url", url);
				intent.putExtra("title", (String)mListItem.get(pos).get("listTitle"));

				MoreActivity.this.startActivity(intent);
			}
		}

	};

	/**
	 * Cached child views of one row, kept in the row view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public TextView title;
		public ImageView selectedFlag;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListItem.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Inflates a row only when no recycled view is supplied, otherwise takes the holder from
		 * its tag. It then rebinds the title and flag from mListItem at position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.my_simple_list_item,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.selectedFlag = (ImageView) convertView
						.findViewById(R.id.selectFlag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mListItem.get(position).get("listTitle"));
			// The cast unboxes directly, so every row map needs an isSelected Boolean, which
			// getData always supplies.
			boolean isSelected = (Boolean) mListItem.get(position).get(
					"isSelected");
			int nSelected;
			if (isSelected) {
				nSelected = View.VISIBLE;
			} else {
				nSelected = View.INVISIBLE;
			}
			// Unselected rows keep the flag's space but hide it.
			holder.selectedFlag.setVisibility(nSelected);
			return convertView;
		}

	}

	private class LoadMainTask extends AsyncTask<Object, Object, String> {
		public LoadMainTask() {
			super();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Assigns the shared field from the worker thread; the adapter is created only later,
			// in onPostExecute on the UI thread.
			mListItem = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Each completion adds a new ListView, and onCreate starts the task once per activity
			// creation.
			ListView listView = new ListView(MoreActivity.this);
			MyAdapter adapter = new MyAdapter(MoreActivity.this);
			listView.setAdapter(adapter);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setOnItemClickListener(itemListener);

			bodyView.addView(listView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause, so the analytics agent gets matching session start and
		// end events.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
