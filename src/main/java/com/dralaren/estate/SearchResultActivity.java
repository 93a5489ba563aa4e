/*
 * Shows a paged list of property search results fetched as JSON from a remote service, filtered by
 * values passed in the launching Intent. onCreate reads the filters and starts LoadMainTask, which
 * calls getData off the UI thread, builds a ListView over the shared mListItem list, and then
 * starts LoadImageTask to swap placeholder thumbnails for cached downloaded images. After a
 * successful parse, mListItem ends with an empty map that MyAdapter draws as a "more" or "nothing
 * found" row; tapping it advances page and runs LoadSecondTask, which appends the next page. A
 * spinning image overlays the screen and disables the list between showLoadingDialog and
 * removeLoadingDialog.
 */
package com.dralaren.estate;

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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.detail.DetailGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends Activity{
	private final String TAG = "SearchResult";
	private LinearLayout bodyView;
	private ImageButton backBtn;
	private TextView tvTitle;
	private ListView listView = null;
	/**
	 * Row maps with keys listImage (Bitmap), listImagePath, listTitle, listContent, listDate
	 * (price), 360num, xiaoquid, salestatus, lat and lng, plus an empty trailing map as footer. It
	 * is assigned on a background thread by LoadMainTask, changed on the UI thread, and copied by
	 * reflushImages.
	 */
	private List<Map<String, Object>> mListItem;
	private MyAdapter adapter = null; 
	public static final String BaseUrl = "http://api.estate-data.example:82";
	/**
	 * Decoded once in onCreate; rounded versions of it serve as the placeholder and as the
	 * fallback when an image fails to load.
	 */
	private Bitmap defaultAvatar = null;
	/**
	 * Page number sent as the page parameter; the footer tap raises it before loading, and
	 * LoadSecondTask lowers it again when the load brings no rows.
	 */
	private int page = 1;
	/**
	 * Position of the footer that was tapped, used to scroll back near it after the list is
	 * rebuilt.
	 */
	private int lastChildIndex = 0;
	/**
	 * Set by getData when a page has no rows and never reset, so every later LoadSecondTask shows
	 * the end-of-list dialog.
	 */
	private boolean isFinish = false;
	/**
	 * Display width in pixels, read in onCreate; it drives the spinner margin, thumbnail sizes and
	 * the scroll offset after loading more.
	 */
	private int winWidth = 0;
	
	/**
	 * onCreate overwrites these from Intent extras, where a missing extra gives 0 (or null for
	 * keyword); only minPrice keeps its initial 0.
	 */
	private int cityID = 150;
	private int areaID = 0;
	private int townID = 0;
	private int minPrice = 0;
	private int maxPrice = 32000;
	private int roomNum = 2;
	private String keyword = null;
	
	private View rootView;
	private RelativeLayout root = null;
	private ImageView loadingView;
	private Animation anim;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置无标题全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// A RelativeLayout wraps the inflated layout so the spinner can be added on top of it at a
    	// computed top margin.
    	root = new RelativeLayout(this);
    	rootView = LayoutInflater.from(this).inflate(R.layout.webgroup, null);
    	RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	root.addView(rootView, lpRoot);
    	
    	setContentView(root);
    	
    	Display dis = getWindowManager().getDefaultDisplay();
    	// Read before initMainView, which uses winWidth for the spinner margin.
    	winWidth = dis.getWidth();
    	//得到默认头像
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.smallpic2);//得到头像
        
        cityID = getIntent().getIntExtra("cityID", 0);
		areaID = getIntent().getIntExtra("areaID", 0);
		townID = getIntent().getIntExtra("townID", 0);
		// A missing tprice gives 0, which is not above minPrice, so getData then sends no
		// maxPrice.
		maxPrice = getIntent().getIntExtra("tprice", 0);
		roomNum = getIntent().getIntExtra("roomType", 0);
		keyword = getIntent().getStringExtra("keyword");
    	
    	// Must run before showLoadingDialog, which uses the loadingView and anim created here.
    	initMainView();
    	
    	// Without a network no task runs, listView stays null, and the body keeps whatever the
    	// inflated layout holds.
    	if (!WebTools.isNetworkConnected(this)) {
			Toast.makeText(this, "抱歉，网络连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		} else {
			LoadMainTask asynTask = new LoadMainTask();
			showLoadingDialog();
		    asynTask.execute("");
		}
	}
	
	/**
	 * 初始化UI
	 */
	private void initMainView() {
		bodyView = (LinearLayout) rootView.findViewById(R.id.webBody);
		backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Titles longer than 12 characters are cut: a 15-character title shows its first 12
		// characters followed by "...".
		String strTitle = getIntent().getStringExtra("title");
		if (strTitle == null) {
			strTitle = "搜索结果";
		}
		if (strTitle.length() > 12) {
			strTitle = strTitle.substring(0, 12) + "...";
		}
		tvTitle.setText(strTitle);
		
		loadingView = new ImageView(this);
	    loadingView.setImageResource(R.drawable.loadingcircle);
	    loadingView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Scales a margin of 220 on a 320-wide reference; at width 480 the margin is 480*220/320 =
        // 330 pixels.
        lpLoading.topMargin = winWidth*220 /320;
        loadingView.setLayoutParams(lpLoading);
        anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        LinearInterpolator lir = new LinearInterpolator();
        anim.setInterpolator(lir);
        // Repeats until removeLoadingDialog calls clearAnimation.
        anim.setRepeatCount(Animation.INFINITE);
	}
	
	/**
	 * 显示对话框
	 */
	private void showLoadingDialog() {
		// Adding a view that already has a parent throws, so every show must be followed by
		// removeLoadingDialog before the next show. The list stays disabled until then, so a second
		// tap on the footer cannot start another load.
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
    	loadingView.startAnimation(anim);
    	loadingView.invalidate();
    	root.invalidate();
    	if (listView != null) {
    		listView.setEnabled(false);
    	}
	}
	
	/**
	 * Undoes showLoadingDialog: stops the animation, detaches the spinner so the next show can add
	 * it again, and re-enables the list.
	 */
	private void removeLoadingDialog() {
		loadingView.clearAnimation();
    	loadingView.setVisibility(View.GONE);
    	loadingView.invalidate();
    	root.removeView(loadingView);
		root.invalidate();
		if (listView != null) {
			listView.setEnabled(true);
		}
	}
	
	//自定义一个ViewHolder类，加快listView的加载速度
	public final class ViewHolder{
		/**
		 * Child views looked up once per inflated row and kept as the row's tag, so recycled rows
		 * skip findViewById.
		 */
		public ImageView listImage;
		public TextView title;
		public TextView content;
		public TextView price;
	}
	
	/**
	 * 从网络上获取数据
	 */
	public List<Map<String, Object>> getData(){
		// Blocking network call, so it is only called from doInBackground. Example: cityID 150,
		// areaID 3, other filters 0, no keyword, page 2 gives the query
		// cityID=150&count=10&countryID=3&minPrice=0&page=2, since maxPrice 0 is not above
		// minPrice.
		String jsonUrl = BaseUrl + "/getCommunityList?cityID="+cityID+"&count=10";
		if (areaID > 0) {
			jsonUrl += "&countryID=" + areaID;
		}
		if (townID > 0) {
			jsonUrl += "&fieldID=" + townID;
		}
		if (roomNum > 0) {
			jsonUrl += "&roomNum=" + roomNum;
		}
		// When maxPrice equals 3000000, a fixed minPrice of 50000 is sent and no maxPrice;
		// otherwise minPrice is always sent and maxPrice only when it exceeds minPrice.
		if (maxPrice == 3000000) {
			jsonUrl += "&minPrice=50000";
		} else {
			if (minPrice >= 0) {
				jsonUrl += "&minPrice="+minPrice;
			}
			if (maxPrice > minPrice) {
				jsonUrl += "&maxPrice="+maxPrice;
			}
		}
		if (keyword != null && !keyword.trim().equals("")) {
			// Uri.encode percent-encodes the keyword so spaces or non-ASCII text stay inside one
			// query value.
			jsonUrl += "&keyword=" + Uri.encode(keyword);
		}
		
		jsonUrl += "&page="+page;
		String jsonStr = WebTools.getDataByHttpClient(jsonUrl);
		
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			JSONArray communityList = json.getJSONArray("communityList");
			// An empty page still gets the trailing footer below, so an empty first result becomes
			// a one-row list that the adapter labels as nothing found.
			if (communityList.length()<= 0) {
				this.isFinish = true;
			}
			int num = communityList.length();
			
			for (int i=0; i<num; i++) {
				JSONObject temp = communityList.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				
				String s = null;
				// getString throws when a key is absent; that lands in the catch below and ends
				// the loop.
				if (temp.getString("filepath") != null && !temp.getString("filepath").trim().equals("")) {
					s = temp.getString("filepath");
				} else {
					s = "";
				}
				
				// Every row starts with the placeholder; reflushImages replaces it later for rows
				// that have a non-empty path.
				Bitmap bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10.0f);
				
				item.put("listImage", bm);
				item.put("listImagePath", s);
				
				item.put("listTitle", temp.getString("subject"));
				item.put("listContent", temp.getString("intro"));
				// listDate holds the sale price number, which getView formats and the click
				// handler passes on.
				item.put("listDate", temp.getInt("salepricenum"));
				item.put("360num", temp.getInt("360num"));
				item.put("xiaoquid", temp.getInt("xiaoquid"));
				item.put("salestatus", temp.getInt("salestatus"));
				item.put("lat", temp.getDouble("lat"));
				item.put("lng", temp.getDouble("lng"));
				data.add(item);
			}
			
			// 末尾空项用作"查看更多"行
			Map<String, Object> item = new HashMap<String, Object>();
			data.add(item);
		} catch (Exception e) {
			Log.i(TAG, "getData::"+e.toString());
			MobclickAgent.reportError(this, e.getMessage());
			// Rows parsed before a bad one still end with the "more" row; a failed request gives
			// an empty list.
			if (data.size() > 0) {
				data.add(new HashMap<String, Object>());
			}
		}
		return data;
	}
	
	/**
	 * 加载图片
	 */
	public void reflushImages() {
		// Works on a copy, so rows added or cleared meanwhile on the UI thread do not shift the loop.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(mListItem);
		// Item maps are shared with mListItem, so changing them here changes what the adapter
		// draws after notifyDataSetChanged.
		int num = items.size();
		for (int i=0; i<num; i++) {
			Map<String, Object> item = items.get(i);
			String path = (String)(item.get("listImagePath"));
			if (path != null && !path.trim().equals("")){
				Bitmap bm = null;
				try {
					// Fetches or reuses a local copy under /sdcard/estate/ and decodes it; the
					// result is scaled to 100x100 and rounded.
					Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
					InputStream  is = getContentResolver().openInputStream(uri);
					Bitmap tempBMP = BitmapFactory.decodeStream(is);
					is.close();
					bm = WebTools.getRoundedCornerBitmap(Bitmap.createScaledBitmap(tempBMP, 100, 100, true), 10.0f);
					tempBMP.recycle();
				} catch (Exception ex) {
					Log.i(TAG, "getData"+ex.getMessage());
					// A file that fails to open or decode is removed from the cache so a later
					// pass can fetch it again, and the row gets the placeholder.
					FilesTool.deleteCache(path, "/sdcard/estate/");
					bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10.0f);
					MobclickAgent.reportError(this, ex.getMessage() + "picPath:"+path);
				}
				
				// Replaces the row's bitmap in place; rows with an empty path keep their
				// placeholder.
				item.remove("listImage");
				item.put("listImage", bm);
			}
		}
	}
	
	private OnItemClickListener itemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last position is the footer; when it is the only row it reads as nothing found
			// and the tap is ignored.
			if (position == mListItem.size()-1) {
				if (mListItem.size() == 1) {
					return;
				}
				LoadSecondTask asynTask = new LoadSecondTask();
				// Raised before the task starts so getData asks for the next page; lastChildIndex
				// records where to scroll back to.
				page++;
				lastChildIndex = position;
				showLoadingDialog();
			    asynTask.execute("");
			} else {
				// Other rows open the detail screen; the casts depend on getData storing ints as
				// Integer and lat/lng as Double.
				Intent intent = new Intent(SearchResultActivity.this, DetailGroupActivity.class);
				//传递信息
				intent.putExtra("xiaoquName", (String)mListItem.get(position).get("listTitle"));
				intent.putExtra("xiaoquid", (Integer)mListItem.get(position).get("xiaoquid"));
				intent.putExtra("listImagePath", (String)mListItem.get(position).get("listImagePath"));
				intent.putExtra("listContent", (String)mListItem.get(position).get("listContent"));
				intent.putExtra("listDate", (Integer)mListItem.get(position).get("listDate"));
				intent.putExtra("360num", (Integer)mListItem.get(position).get("360num"));
				intent.putExtra("salestatus", (Integer)mListItem.get(position).get("salestatus"));
				intent.putExtra("lat", (Double)mListItem.get(position).get("lat"));
				intent.putExtra("lng", (Double)mListItem.get(position).get("lng"));
				SearchResultActivity.this.startActivity(intent);
			}
		}
	};
	
	@Override 
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Recycles each row bitmap and empties the list; the footer map has no listImage, so the
		// null check skips it.
		if (mListItem != null) {
			int num = mListItem.size();
			for (int i=0; i<num; i++) {
				if (mListItem.get(i).get("listImage") != null) {
					((Bitmap)mListItem.get(i).get("listImage")).recycle();
				}
			}
			mListItem.clear();
		}
		System.gc();
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls, paired with onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	//自定义Adapter
	public class MyAdapter extends BaseAdapter{
		   
        private LayoutInflater mInflater;
       
        public MyAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
                // Counts the footer map as a row.
                return mListItem.size();//返回数组的长度
        }
       
        @Override
        public Object getItem(int position) {
                // Not used by the click handler, which reads mListItem by position directly.
                return null;
        }
       
        @Override
        public long getItemId(int position) {
                return 0;
        }
       
        public View getView(int position, View convertView, ViewGroup parent) {
        	// The footer is built fresh each time and has no tag, so when it comes back as
        	// convertView the tag check forces a new row to be inflated.
        	if (position == mListItem.size()-1) {
        		TextView textView = new TextView(SearchResultActivity.this);
        		textView.setText("查看更多...");
        		if (mListItem.size() == 1) {
        			textView.setText("没找到符合条件的结果");
        		}
        		textView.setTextColor(Color.rgb(208, 27, 9));
        		textView.setTextSize(18.0f);
        		textView.setGravity(Gravity.CENTER);
        		textView.setBackgroundResource(R.drawable.list_selector4);
        		return textView;
        	} else {
	    		try {
	    			ViewHolder holder = null;
	                if (convertView == null || convertView.getTag() == null) {
	                     
	                    holder = new ViewHolder();
	                     
	                    convertView = mInflater.inflate(R.layout.list_item, null);
	                    holder.listImage = (ImageView)convertView.findViewById(R.id.listImage);
	                    
	                    // Thumbnail size in pixels by width: 480 and up gives 103x106, 241 to 479
	                    // gives 68x70, 240 and below gives 64x60; the branches cover every width.
	                    if (winWidth >= 480) {
	                    	LayoutParams lpContainer = new LayoutParams(103, 106);
		                    lpContainer.setMargins(5, 5, 3, 5);
		                    holder.listImage.setLayoutParams(lpContainer);
		                    holder.listImage.setScaleType(ScaleType.FIT_XY);
	                    } else if (winWidth > 240 && winWidth < 480) {
	                    	LayoutParams lpContainer = new LayoutParams(68, 70);
		                    lpContainer.setMargins(4, 4, 4, 4);
		                    holder.listImage.setLayoutParams(lpContainer);
		                    holder.listImage.setScaleType(ScaleType.FIT_XY);
	                    } else if (winWidth <= 240){
	                    	LayoutParams lpContainer = new LayoutParams(64, 60);
		                    lpContainer.setMargins(4, 4, 4, 4);
		                    holder.listImage.setLayoutParams(lpContainer);
		                    holder.listImage.setScaleType(ScaleType.FIT_XY);
	                    }
	                    
	                    holder.title = (TextView)convertView.findViewById(R.id.listTittle);
	                    holder.content = (TextView)convertView.findViewById(R.id.listContent);
	                    holder.price = (TextView)convertView.findViewById(R.id.listDate);
	                    convertView.setTag(holder); // 绑定ViewHolder对象
	                } else {
	                	holder = (ViewHolder)convertView.getTag(); 
	                }
	                
	    			//绑定数据
	                if ((Integer)(mListItem.get(position).get("360num")) > 0) {
	                	holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)(mListItem.get(position).get("listImage"))));
		    			holder.listImage.setImageResource(R.drawable.flag360);
	                } else {
	                	holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)(mListItem.get(position).get("listImage"))));
		    			holder.listImage.setImageResource(R.drawable.flag360_none);
	                }
	    			
	    			String title = (String)(mListItem.get(position).get("listTitle")); //标题
	    			// Titles over 8 characters keep 8 plus "..."; below, content over 42
	    			// characters keeps 42 plus "...".
	    			if (title.length() > 8) {
	    				title = title.substring(0, 8) + "...";
	    			}
	    			holder.title.setText(title);
	    			
	    			String content = (String)(mListItem.get(position).get("listContent")); //内容
	    			if (content.length() > 42) {
	    				content = content.substring(0, 42) + "...";
	    			}
	    			holder.content.setText(content);
	    			
	    			String s = null;
	    			int price = (Integer)(mListItem.get(position).get("listDate"));//价格
	    			// A price of 8500 shows as "8500元"; zero or below shows "待定".
	    			if (price > 0) {
	    				s = price + "元";
	    			} else {
	    				s = "待定";
	    			}
	    			holder.price.setText(s);
	    		} catch (Exception e) {
	    			// Binding errors are logged and reported, and the view is still returned as
	    			// far as it was bound.
	    			Log.i(TAG, "getView::"+e.getMessage());
	    			MobclickAgent.reportError(SearchResultActivity.this, e.getMessage());
	    		}
	    		
	            return convertView;
        	}
        }
	}
	
	//第一次UI加载AsynTask
	private class LoadMainTask extends AsyncTask<Object, Object, String> {
	
		public LoadMainTask() {
        }
	
	    protected String doInBackground(Object... params) {
	    	// Assigns the shared list off the UI thread; the adapter is only created in
	    	// onPostExecute, after the list is complete.
	    	mListItem = getData();
			
	        return "";
	    }
	
	    protected void onPostExecute(String s) {
	    	// A new ListView replaces whatever webBody held, including any earlier list.
	    	listView = new ListView(SearchResultActivity.this);
        	
	    	bodyView.removeAllViews();
	    	
	    	adapter = new MyAdapter(SearchResultActivity.this);
	        listView.setAdapter(adapter);
	        
	        Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(), R.drawable.line);
	        listView.setDivider(new BitmapDrawable(dividerBMP));
	        listView.setVerticalFadingEdgeEnabled(false);
        	listView.setOnItemClickListener(itemListener);
	        
	        bodyView.addView(listView);
        	bodyView.invalidate();
        	
        	// Called after listView is assigned, so the re-enable applies to the new list.
        	removeLoadingDialog();
        	
        	// Images load only after the list is shown, so the placeholders appear first.
        	LoadImageTask asynTask2 = new LoadImageTask();
    	    asynTask2.execute("");
	    }
	}
	
	//加载更多的AsynTask
	private class LoadSecondTask extends AsyncTask<Object, Object, String> {
		private List<Map<String, Object>> temp;
	
		public LoadSecondTask() {
        }
	
	    protected String doInBackground(Object... params) {
	    	// Only fetches the page: the list the adapter reads is changed in onPostExecute, on the UI
	    	// thread.
	    	temp = getData();
	    	return "";
	    }
	
	    protected void onPostExecute(String s) {
	    	// Drops the trailing "more" row before appending, because the new page brings its own
	    	// trailing row; the list keeps exactly one footer at its end. A failed request brings no
	    	// rows: the old footer stays and the page number goes back, so the next tap asks again.
	    	if (temp.size() > 0) {
	    		mListItem.remove(mListItem.size()-1);
	    	} else {
	    		page--;
	    	}
	    	// On a failed load temp is empty and nothing is appended.
	    	int num = temp.size();
	    	for (int i=0; i<num; i++) {
	    		mListItem.add(temp.get(i));
	    	}
	    	// The whole list view and adapter are rebuilt, so scroll position is restored by
	    	// setSelection below.
	    	listView = new ListView(SearchResultActivity.this);
        	
	    	bodyView.removeAllViews();
	    	
	    	adapter = new MyAdapter(SearchResultActivity.this);
	        listView.setAdapter(adapter);
	        
	        Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(), R.drawable.line);
	        listView.setDivider(new BitmapDrawable(dividerBMP));
	        listView.setVerticalFadingEdgeEnabled(false);
        	listView.setOnItemClickListener(itemListener);
	        
	        bodyView.addView(listView);
        	bodyView.invalidate();
        	
        	// Scrolls to a few rows above the tapped footer: 5 at width 480 or more, 4 at 320 or
        	// more, else 3, with smaller offsets near the top. A footer at 10 on a 480-wide screen
        	// gives index 5; a footer at 3 gives index 0.
        	int index = lastChildIndex;
        	if ((lastChildIndex-5) >= 0 && winWidth >= 480) {
        		index = lastChildIndex-5;
        	} else if ((lastChildIndex-4) >= 0 && winWidth >= 320) {
        		index = lastChildIndex-4;
        	} else if ((lastChildIndex-3) >= 0) {
        		index = lastChildIndex-3;
        	} else if ((lastChildIndex-2) >= 0) {
        		index = lastChildIndex-2;
        	} else if ((lastChildIndex-1) >= 0) {
        		index = lastChildIndex-1;
        	}
        	listView.setSelection(index);
        	
        	removeLoadingDialog();
        	// Because isFinish is never reset, this dialog appears after every later load once one
        	// empty page has been seen.
        	if (isFinish) {
        		new AlertDialog.Builder(SearchResultActivity.this).setTitle("温馨提示")
    			  .setMessage("到底啦！")
    			  .setNegativeButton("我知道了", null)
    			  .show();
        	}
        	
        	// Runs the image pass over the whole list again, including rows loaded earlier.
        	LoadImageTask asynTask2 = new LoadImageTask();
    	    asynTask2.execute("");
	    }
	}
	
	//加载图片的AsynTask
	private class LoadImageTask extends AsyncTask<Object, Object, String> {
		
		public LoadImageTask() {
        }
	
	    protected String doInBackground(Object... params) {
	    	// Runs off the UI thread because each image may be downloaded and decoded.
	    	reflushImages();
	        return null;
	    }
	
	    protected void onPostExecute(String s) {
	    	// Makes the current adapter rebind its rows so the replaced bitmaps are drawn.
	    	adapter.notifyDataSetChanged();
	    	listView.invalidate();
	    }
	}
}
