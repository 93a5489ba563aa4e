/*
 * Shows listings of new housing for one city in a three-tab list screen, with paged loading and
 * two swipeable ad headers. Button taps set type and call showView, which either reuses that tab's
 * cached rows or starts LoadMainTask; the list rows, the current page and the ad arrays are shared
 * fields read by the tasks, the adapter and the click listener. Every fetched list ends with an
 * empty map that the adapter draws as a "more" row; tapping it runs LoadSecondTask for the next
 * page. Placeholder bitmaps are shown first, then LoadImageTask and LoadADImageTask decode the
 * real images off the UI thread. Choosing a city in FieldSelectActivity clears the caches and
 * loads again.
 */
package com.dralaren.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.components.PageControlView;
import com.dralaren.estate.components.ScrollViewGroup;
import com.dralaren.estate.detail.DetailGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.MyApplication;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseNewGroupActivity extends Activity {
	
	private final String TAG = "HouseNew";
	/**
	 * Prefix of every request built by getAdBar and getData; path and query parameters are
	 * appended to it.
	 */
	public static final String BaseUrl = "http://api.listings.example:82";
	
	private MyApplication myApp;
	
	private View adView = null;
	private View adView2 = null;
	private ListView listView = null;
	private MyAdapter adapter = null;

	private View rootView;
	private LinearLayout bodyView;
	private Button preSoldBtn;
	private Button hotSoldBtn;
	private Button allBtn;
	private Button cityTabBtn;
	
	/**
	 * Row caches per tab, listData1 for type 1 and so on; mListItem refers to the same list object
	 * as the shown tab's cache, so appending to mListItem also grows that cache.
	 */
	private List<Map<String, Object>> listData1;
	private List<Map<String, Object>> listData2;
	private List<Map<String, Object>> listData3;
	private List<Map<String, Object>> mListItem;
	
	/**
	 * Row image used until the real one is decoded, and again when decoding fails.
	 */
	private Bitmap defaultAvatar = null;
	
	/**
	 * Shown tab: 1 for presoldBtn, 2 for hotsoldBtn, 3 for allsoldBtn; only types 1 and 2 get an
	 * ad header and a type filter on the request.
	 */
	private int type = 1;
	/**
	 * Page of the shown tab that getData requests; pages keeps each tab's page, indexed by type,
	 * while another tab is shown.
	 */
	private int page = 1;
	private int[] pages = {1, 1, 1, 1};
	/**
	 * List position of the last tapped "more" row, used after the next page loads to scroll back
	 * near it.
	 */
	private int lastChildIndex=0;
	/**
	 * Set by getData when a page comes back with no entries; stays set until the next button
	 * press.
	 */
	private boolean isFinish = false;
	/**
	 * Screen width in pixels; it picks the row image size and places the loading spinner.
	 */
	private int winWidth = 0;
	/**
	 * Same value as the default of the fieldID extra read in onActivityResult.
	 */
	private int cityID = 7;
	private String cityName = "广州市";
	
	/**
	 * Ad bitmaps in server order with adImagesUrl, adUrls and adTitles as parallel arrays of equal
	 * length; null means the ads must be fetched again.
	 */
	private Bitmap[] adImages = null;
	private String[] adImagesUrl = null;
	private String[] adUrls = null;
	private String[] adTitles = null;
	
	/**
	 * Four bundled ad bitmaps, handed out in turn as placeholders and never recycled by this
	 * class.
	 */
	private Bitmap[] defaultADImages = null;
	
	private ImageView loadingView;
	private Animation anim;
	
	private RelativeLayout root = null;
	
	/**
	 * Old ad bitmaps waiting to be recycled by clearMemory once no header draws them.
	 */
	private ArrayList<Bitmap> recycledImages;
	
	/**
	 * Ad pagers: viewGroup holds the first half of the ads for type 1, viewGroup2 the rest for
	 * type 2.
	 */
	ScrollViewGroup viewGroup;
	ScrollViewGroup viewGroup2;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The inflated layout is wrapped in a RelativeLayout so the loading spinner can be added
		// on top of it later.
		root = new RelativeLayout(this);
		rootView = LayoutInflater.from(this).inflate(R.layout.newhouse_group, null);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		root.addView(rootView,lpRoot);
		this.setContentView(root);
		
		myApp = (MyApplication)getApplication();
		
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		
		defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.smallpic2);
		defaultADImages = new Bitmap[4];
		defaultADImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ad1);
		defaultADImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ad2);
		defaultADImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ad3);
		defaultADImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.ad4);
		
		// Must run before the city check below, because it looks up cityTabBtn.
		initMainView();
		
		// A saved city replaces the defaults only when its id is nonzero and its name is non-null.
		if(myApp.getCityId()!=0&&myApp.getCityName()!=null){
			cityID = myApp.getCityId();
			cityName = myApp.getCityName();
			cityTabBtn.setText(cityName);
		}
		// Starts on the hot tab, which initMainView already highlighted.
		type=2;
		showView();
	}

	private void initMainView(){
		bodyView = (LinearLayout)rootView.findViewById(R.id.houseBody);
		preSoldBtn = (Button)rootView.findViewById(R.id.presoldBtn);
		hotSoldBtn = (Button)rootView.findViewById(R.id.hotsoldBtn);
		allBtn = (Button)rootView.findViewById(R.id.allsoldBtn);
		cityTabBtn = (Button)rootView.findViewById(R.id.cityTab);
		
		hotSoldBtn.setBackgroundResource(R.drawable.btnmid_hl);
		
		preSoldBtn.setOnClickListener(buttonListener);
		hotSoldBtn.setOnClickListener(buttonListener);
		allBtn.setOnClickListener(buttonListener);
		cityTabBtn.setOnClickListener(buttonListener);
		
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Scales a 220-pixel offset designed for a 320-pixel-wide screen; for example, a width of
		// 480 gives 480*220/320 = 330.
		lpLoading.topMargin = winWidth*220/320;
		loadingView.setLayoutParams(lpLoading);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// Spins until removeLoadingDialog clears the animation.
		anim.setRepeatCount(Animation.INFINITE);
	}
	
	private void initAdViews(Bitmap[] bmps){
		
		// With no ads the header views are not built, so viewGroup and viewGroup2 keep their
		// earlier values.
		if(bmps==null || bmps.length<=0){
			return;
		}
		
		adView = LayoutInflater.from(this).inflate(R.layout.ad, null);
		adView2 = LayoutInflater.from(this).inflate(R.layout.ad, null);
		viewGroup = (ScrollViewGroup)adView.findViewById(R.id.myViewGroup);
		PageControlView pageControl = (PageControlView) adView.findViewById(R.id.pageControl);
		viewGroup2 = (ScrollViewGroup)adView2.findViewById(R.id.myViewGroup);
		PageControlView pageControl2 = (PageControlView) adView2.findViewById(R.id.pageControl);
		
		// The ads are split in half between the two headers; with 5 ads, middle is 2, so viewGroup
		// gets ads 0 and 1 and viewGroup2 gets ads 2, 3 and 4.
		int num = bmps.length;
		int middle = num/2;
		viewGroup.setToUrls(adUrls,0,middle);
		viewGroup2.setToUrls(adUrls,middle,num - middle);
		viewGroup.setToTitles(adTitles,0,middle);
		viewGroup2.setToTitles(adTitles, middle, num - middle);
		
		for(int i = 0; i < middle; i++){
			ImageView contentView = new ImageView(this);
			contentView.setImageBitmap(bmps[i]);
			contentView.setScaleType(ScaleType.FIT_XY);
			// Touches on an ad image are passed on to the pager so a swipe on the picture scrolls
			// it.
			contentView.setOnTouchListener(touchListener);
			viewGroup.addView(contentView);
		}
		adView.setOnTouchListener(touchListener);
		for(int i = middle; i < num; i++){
			ImageView contentView = new ImageView(this);
			contentView.setImageBitmap(bmps[i]);
			contentView.setScaleType(ScaleType.FIT_XY);
			contentView.setOnTouchListener(touchListener2);
			viewGroup2.addView(contentView);
		}
		adView2.setOnTouchListener(touchListener2);
		
		// Each pager's dot count equals the number of images added to it, and the dots follow its
		// page changes through the callback.
		pageControl.setCount(viewGroup.getChildCount());
		pageControl.generatePageControl(0);
		viewGroup.setScrollToScreenCallback(pageControl);
		
		pageControl2.setCount(viewGroup2.getChildCount());
		pageControl2.generatePageControl(0);
		viewGroup2.setScrollToScreenCallback(pageControl2);
		
	}
	
	/**
	 * Forwards the event to the first pager and returns true, so the touch is consumed here; the
	 * header and list are redrawn to show the scroll.
	 */
	private OnTouchListener touchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			viewGroup.onTouchEvent(event);
			adView.invalidate();
			listView.invalidate();
			return true;
		}
	};
	private OnTouchListener touchListener2 = new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			viewGroup2.onTouchEvent(event);
			adView2.invalidate();
			listView.invalidate();
			return true;
		}
	};

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Any button press keeps the shown tab's page for its return; showView then takes the
			// new tab's page, or page 1 for a list it fetches.
			pages[type] = page;
			// A new tab or city starts without the end-of-list state.
			isFinish=false;
			switch (v.getId()) {
			//城市选择
			case R.id.cityTab:
				
				Intent intent = new Intent(HouseNewGroupActivity.this,FieldSelectActivity.class);
				// Request code 500 is matched in onActivityResult, together with result code 100.
				intent.putExtra("cityID", 4);
				startActivityForResult(intent, 500);
				
				break;
			case R.id.presoldBtn:
				type = 1;
				reflushTabs();
				showView();
				break;
			case R.id.hotsoldBtn:
				type = 2;
				reflushTabs();
				showView();
				break;
			case R.id.allsoldBtn:
				type = 3;
				reflushTabs();
				showView();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Stops at once when offline; otherwise it either shows the cached rows of the current type or
	 * fetches page 1 in the background.
	 */
	private void showView(){
		if (!WebTools.isNetworkConnected(HouseNewGroupActivity.this)) {
			Toast.makeText(HouseNewGroupActivity.this, "抱歉，网络连接失败，请稍后重试！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if ((type == 1 && listData1 != null && listData1.size() > 0)
				|| (type == 2 && listData2 != null && listData2.size() > 0)
				|| (type == 3 && listData3 != null && listData3.size() > 0)) {
			if(type == 1){
				mListItem = listData1;
			}else if(type == 2){
				mListItem = listData2;
			}else{
				mListItem = listData3;
			}
			// Restores the page this tab had reached, saved by buttonListener.
			page = pages[type];
			initListView();
			if(type == 1){
				// Puts the tab's ad pager back on its first screen; type 3 has no pager.
				viewGroup.initToScroll(0);
			}else if(type == 2){
				viewGroup2.initToScroll(0);
			}
		} else {
			page = 1;
			LoadMainTask asynTask = new LoadMainTask();
			// The spinner also disables the buttons and the list, so no second load can start from
			// them before the task ends.
			showLoadingDialog();
			asynTask.execute("");

		}
	}
	/**
	 * Resets all three tabs to plain backgrounds, then highlights the one for type; any other
	 * value leaves all three plain.
	 */
	private void reflushTabs() {
		preSoldBtn.setBackgroundResource(R.drawable.btnleft);
		hotSoldBtn.setBackgroundResource(R.drawable.btnmid);
		allBtn.setBackgroundResource(R.drawable.btnright);
		switch (type) {
		case 1:
			preSoldBtn.setBackgroundResource(R.drawable.btnleft_hl);
			break;
		case 2:
			hotSoldBtn.setBackgroundResource(R.drawable.btnmid_hl);
			break;
		case 3:
			allBtn.setBackgroundResource(R.drawable.btnright_hl);
			break;
		default:
			break;
		}
	}
	
	private void initListView(){   
		// A new ListView is built each time, with headers added before setAdapter, which older
		// ListView versions require.
		listView = new ListView(this);
		if(type==1){
			listView.addHeaderView(adView);
		}else if(type==2){
			listView.addHeaderView(adView2);
		}
        
		// Drops the previous list, so only one is in the body at a time.
		bodyView.removeAllViews();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(), R.drawable.line);
		listView.setDivider(new BitmapDrawable(dividerBMP));
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setOnItemClickListener(listItemListener);
		bodyView.addView(listView);
		bodyView.invalidate();
		
	}
	
	/**
	 * Runs on the background thread in LoadMainTask. It fills the URL, link and title arrays and
	 * returns bundled placeholders for the images; it returns null when the city has no ads or the
	 * response fails to parse.
	 */
	public Bitmap[] getAdImages(){  
		String jsonStr = WebTools.getDataByHttpClient(BaseUrl +"/getAdBar?ID=" +cityID);
		Log.i(TAG,BaseUrl +"/getAdBar?ID=" + cityID);
		Bitmap[] data = null;
		try{
			JSONObject json = new JSONObject(jsonStr);
			JSONArray adBarList = json.getJSONArray("adBar");
			int num = adBarList.length();
			if(num>0){
				data = new Bitmap[num];
				adImagesUrl = new String[num];
				adUrls = new String[num];
				adTitles = new String[num];
				
				for(int i=0; i<num; i++){
					JSONObject temp = adBarList.getJSONObject(i);
					String imgStr = temp.getString("imagesrc");
					String urlStr = temp.getString("imageurl");
					String urlTitle = temp.getString("title");
					
					// Placeholders repeat in a cycle of four; 6 ads get bundled images 0, 1, 2, 3,
					// 0, 1.
					Bitmap tempBMP = defaultADImages[i%4];
					
					data[i] = tempBMP;
					adImagesUrl[i] = imgStr;
					adUrls[i] = urlStr;
					adTitles[i] = urlTitle;
				}
			}else{
				data = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			MobclickAgent.reportError(this, e.getMessage());
		}
		return data;
	}
	
	/**
	 * For each ad, downloads or reuses the cached file and decodes it into adImages; a failure
	 * leaves that slot's placeholder in place.
	 */
	public void reflushADImages(){
		int num = adImages.length;
		for(int i=0; i<num; i++){
			try{
				// FilesTool.cacheFile is given the remote path and a cache folder, and the
				// returned Uri is opened through the ContentResolver.
				Uri uri = FilesTool.cacheFile(adImagesUrl[i], "/sdcard/estate/");
				InputStream is = getContentResolver().openInputStream(uri);
				
				Bitmap tempBMP = BitmapFactory.decodeStream(is);
				is.close();
				adImages[i] = tempBMP;
			} catch (Exception e) {  
				e.printStackTrace();
				// A file that could not be decoded is removed, so the next attempt downloads it
				// again.
				FilesTool.deleteCache(adImagesUrl[i], "/sdcard/estate/");
				MobclickAgent.reportError(this, e.getMessage() +"picPath:" +adImagesUrl[i]);
			}
		}
	}
	
	
	/**
	 * Runs in LoadImageTask on a background thread and replaces each row's placeholder with the
	 * decoded, scaled and rounded image from its path.
	 */
	public void reflushImages(){
		// Works on a copy, so a tab switch, a next page or a city change meanwhile on the UI thread
		// does not shift the loop.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(mListItem);
		// Only the list is copied; the row maps are shared, so the put below reaches the rows the
		// adapter reads.
		int num = items.size();
		for(int i=0; i<num; i++){
			Map<String, Object> item = items.get(i);
			
			String path = (String)item.get("listImagePath");
			
			Bitmap bm = null;
			
			// Rows with an empty path, including the trailing "more" row, whose map has no path at
			// all, keep what they had.
			if(path!=null && !path.trim().equals("")){
				try {
					Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
					InputStream is = getContentResolver().openInputStream(uri);
				     
					Bitmap tempBMP = BitmapFactory.decodeStream(is);
					is.close();
					// Scaled to 100 by 100 and rounded with radius 10; the unscaled decode is then
					// recycled.
					bm = Bitmap.createScaledBitmap(tempBMP, 100, 100, true);
					bm = WebTools.getRoundedCornerBitmap(bm, 10f);
					tempBMP.recycle();
					
				} catch (Exception ex) {
					Log.i(TAG,"getData" +ex.getMessage());
					FilesTool.deleteCache(path, "/sdcard/estate/");
					// On failure the cached file is deleted and the default image is rounded
					// instead.
					bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10f);
					MobclickAgent.reportError(this, ex.getMessage() +"picPath:" +path);
				}
				item.remove("listImage");
				item.put("listImage", bm);
			}else{
				continue;
			}
		}
	}

	/**
	 * Runs on a background thread. It fetches one page of up to 10 entries for the city and
	 * returns rows for the current type, followed by one empty map for the "more" row.
	 */
	public List<Map<String, Object>> getData() {  
		// For example, city 7, page 2 and type 1 give
		// getCommunityList?cityID=7&page=2&count=10&type=1; type 3 sends no type.
		String url = BaseUrl +"/getCommunityList?cityID=" + cityID + "&page=" + page +"&count=10";
		if(type == 1 || type == 2){
			url += "&type=" + type;
		}
		String jsonStr = WebTools.getDataByHttpClient(url);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try{
			JSONObject json = new JSONObject(jsonStr);
			JSONArray newHouseList = json.getJSONArray("communityList");
			// An empty page still returns a list of size 1, holding only the "more" row.
			if(newHouseList.length()<=0){
				isFinish = true;
			}
			int num = newHouseList.length();
			for(int i=0; i<num; i++){
				JSONObject temp = newHouseList.getJSONObject(i);
				// Entries whose salestatus differs from type are dropped, so a page can give fewer
				// than 10 rows; type 3 keeps them all.
				if(temp.getInt("salestatus") == type || type == 3){
					Map<String, Object> item = new HashMap<String, Object>();
					String s = "";
					if(temp.getString("filepath")!=null && !temp.getString("filepath").trim().equals("")){
						s = temp.getString("filepath");
					}
					Bitmap bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10f);
					item.put("listImage", bm);
					item.put("listImagePath", s);
					item.put("listTitle", temp.getString("subject"));
					item.put("listContent", temp.getString("intro"));
					item.put("listDate", temp.getInt("salepricenum"));
					item.put("360num", temp.getInt("360num"));
					item.put("xiaoquid", temp.getInt("xiaoquid"));
					item.put("salestatus", temp.getInt("salestatus"));
					item.put("lat", temp.getDouble("lat"));
					item.put("lng", temp.getDouble("lng"));
					data.add(item);
				}
			}
			
			// The empty map marks the end of the list: the adapter draws it as "more", and
			// LoadSecondTask removes it before appending the next page.
			Map<String, Object> item = new HashMap<String, Object>();
			data.add(item);
		}catch(Exception e){
			Log.i(TAG,"getData::" +e.toString());
			MobclickAgent.reportError(this, e.getMessage());
			// Entries parsed before a bad one still end with the placeholder row; a failed request
			// gives an empty list.
			if(data.size()>0){
				data.add(new HashMap<String, Object>());
			}
		}
		return data;
	}
	
	/**
	 * Recycles every row bitmap of the shown list, then empties that list.
	 */
	@Override
	protected void onDestroy() {
		if (mListItem != null) {  
			int num = mListItem.size();
			for(int i=0; i<num; i++){
				// The trailing "more" map has no image, so the null check skips it.
				if(mListItem.get(i)
                    .get("listImage") != null){
					((Bitmap) mListItem.get(i)
				            .get("listImage")).recycle();
					}
			}
	        mListItem.clear(); 
		}
						
		System.gc();
		super.onDestroy();
		
	}
	/**
	 * Draws mListItem directly; the last row is the "more" row and all others are listing rows
	 * held through ViewHolder.
	 */
	public class MyAdapter extends BaseAdapter {
	
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
	
		/**
		 * Counts the "more" row too, so 10 listings give 11.
		 */
		public int getCount() {
			return mListItem.size();
		}
	
		public Object getItem(int arg0) {
			return null;
		}
	
		public long getItemId(int arg0) {
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The "more" row is a new TextView without a tag, so when it comes back as convertView
			// the tag check below inflates a fresh row.
			if(position == mListItem.size()-1){
				TextView tip = new TextView(HouseNewGroupActivity.this);
				tip.setText("查看更多...");
				tip.setTextColor(Color.rgb(208, 27, 9));
				tip.setTextSize(18f);
				tip.setGravity(Gravity.CENTER);
				tip.setHeight(22);
				tip.setBackgroundResource(R.drawable.list_selector4);
				return tip;
			}
		
			ViewHolder holder = null;
			try{
				// Reuses the child views cached in the tag; otherwise it inflates a row and caches
				// them.
				if (convertView != null && convertView.getTag() != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item, null);
					holder.listImage = (ImageView) convertView.findViewById(R.id.listImage);
					// Image size by screen width: 480 and wider gives 103x106, 241 to 479 gives
					// 68x70, and 240 or narrower gives 64x60.
					if(winWidth>=480){
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(103,106);
						lpContainer.setMargins(5, 5, 3, 5);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					}else if(winWidth>240 && winWidth<480){
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(68,70);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					}else if(winWidth<=240){
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(64,60);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					}
					holder.title = (TextView) convertView.findViewById(R.id.listTittle);
					holder.content = (TextView) convertView.findViewById(R.id.listContent);
					holder.price = (TextView) convertView.findViewById(R.id.listDate);
					convertView.setTag(holder);
				}
				
				// The row bitmap is always the background; the foreground image is the 360 flag
				// when 360num is above zero and the no-flag image otherwise.
				if((Integer)mListItem.get(position).get("360num")>0){
					holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)mListItem.get(position).get("listImage")));
					holder.listImage.setImageResource(R.drawable.flag360);
				}else{
					holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)mListItem.get(position).get("listImage")));
					holder.listImage.setImageResource(R.drawable.flag360_none);
				}
				
				String title = (String)mListItem.get(position).get("listTitle");
				// Titles longer than 8 characters show their first 8 plus "..."; contents are cut
				// the same way at 42.
				if(title.length()>8){
					title = title.substring(0, 8) + "...";
				}
				holder.title.setText(title);
				
				String content = (String)mListItem.get(position).get("listContent");
				if(content.length()>42){
					content = content.substring(0, 42) + "...";
				}
				holder.content.setText(content);
				
				int price = (Integer)mListItem.get(position).get("listDate");
				// A price of zero or less shows a fixed text instead of a number with a unit.
				String s = "待定";
				if(price>0){
					s = price +"元";
				}
				holder.price.setText(s);
			}catch(Exception e){
				// Any failure is logged and reported, and the row is returned as far as it was
				// filled.
				Log.i(TAG,"getView::" +e.getMessage());
				MobclickAgent.reportError(HouseNewGroupActivity.this, e.getMessage());
			}
			return convertView;
	
		}
	}
	
	/**
	 * Child views of one inflated row, kept as its tag so reused rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView listImage;
		public TextView title;
		public TextView price;
		public TextView content;
	}
	
	/**
	 * Positions count the ad header for types 1 and 2, so row i of mListItem is list position i+1;
	 * with 10 listings plus "more", positions are header 0, rows 1 to 10 and "more" 11, which
	 * equals mListItem.size().
	 */
	private OnItemClickListener listItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long arg3) {
			if(type==1 || type==2){
				if(position == mListItem.size()){
					LoadSecondTask asynTask = new LoadSecondTask();
					// Advances to the next page before fetching; LoadSecondTask takes it back if
					// nothing arrives.
					page += 1;
					lastChildIndex=position;
					showLoadingDialog();
					asynTask.execute("");
				}else{
					Intent intent = new Intent(HouseNewGroupActivity.this, DetailGroupActivity.class);
					intent.putExtra("xiaoquName", (String)mListItem.get(position-1).get("listTitle"));
					intent.putExtra("xiaoquid", (Integer)mListItem.get(position-1).get("xiaoquid"));
					intent.putExtra("listImagePath", (String)mListItem.get(position-1).get("listImagePath"));
					intent.putExtra("listContent", (String)mListItem.get(position-1).get("listContent"));
					intent.putExtra("listDate", (Integer)mListItem.get(position-1).get("listDate"));
					intent.putExtra("360num", (Integer)mListItem.get(position-1).get("360num"));
					intent.putExtra("salestatus", (Integer)mListItem.get(position-1).get("salestatus"));
					intent.putExtra("lat", (Double)mListItem.get(position-1).get("lat"));
					intent.putExtra("lng", (Double)mListItem.get(position-1).get("lng"));
					startActivity(intent);
				}
			}else if(type == 3){
				// Type 3 has no header, so positions match mListItem indexes and "more" sits at
				// size()-1.
				if(position == mListItem.size()-1){
					LoadSecondTask asynTask = new LoadSecondTask();
					page += 1;
					lastChildIndex=position;
					showLoadingDialog();
					asynTask.execute("");
				}else{
					Intent intent = new Intent(HouseNewGroupActivity.this, DetailGroupActivity.class);
					intent.putExtra("xiaoquName", (String)mListItem.get(position).get("listTitle"));
					intent.putExtra("xiaoquid", (Integer)mListItem.get(position).get("xiaoquid"));
					intent.putExtra("listImagePath", (String)mListItem.get(position).get("listImagePath"));
					intent.putExtra("listContent", (String)mListItem.get(position).get("listContent"));
					intent.putExtra("listDate", (Integer)mListItem.get(position).get("listDate"));
					intent.putExtra("360num", (Integer)mListItem.get(position).get("360num"));
					intent.putExtra("salestatus", (Integer)mListItem.get(position).get("salestatus"));
					intent.putExtra("lat", (Double)mListItem.get(position).get("lat"));
					intent.putExtra("lng", (Double)mListItem.get(position).get("lng"));
					startActivity(intent);
				}
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {  
		boolean flag = true;	
		
		// Back opens a confirmation dialog and finishes only on the positive button; true is
		// returned, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			new AlertDialog.Builder(this).setTitle("退出确认").setMessage("是否确认退出天下楼盘吗?")
			.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
			.setNegativeButton("取消", null)
			.show();
		}else{  
			flag = super.onKeyDown(keyCode, event);  
		}
		
		return flag;
	}

	private void showLoadingDialog(){
		// A View can have only one parent, so a spinner still attached is removed first to avoid
		// addView throwing.
		if(loadingView.isShown() || loadingView.getParent()!=null){
			removeLoadingDialog();
		}
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);
		
		loadingView.invalidate();
		root.invalidate();
		hotSoldBtn.setEnabled(false);
		preSoldBtn.setEnabled(false);
		allBtn.setEnabled(false);
		cityTabBtn.setEnabled(false);
		if(listView!=null){
			listView.setEnabled(false);
		}
		
	}
	
	/**
	 * Undoes showLoadingDialog: stops the spinner, takes it out of root and enables the buttons
	 * and the list again.
	 */
	private void removeLoadingDialog(){
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		root.removeView(loadingView);
		root.invalidate();
		
		hotSoldBtn.setEnabled(true);
		preSoldBtn.setEnabled(true);
		allBtn.setEnabled(true);
		cityTabBtn.setEnabled(true);
		if(listView!=null){
			listView.setEnabled(true);
		}
	}
	
	/**
	 * Loads the first page of the current tab, and the ads when adImages is null, then builds the
	 * headers and list and starts the image tasks.
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, String> {
		private List<Map<String, Object>> temp;
		public LoadMainTask(){}
		@Override
		protected String doInBackground(Object... urls) { 
			
			// Ads are fetched only on the first load or after a city change clears adImages, so
			// tab switches reuse them.
			if(adImages==null)
				adImages = getAdImages();
			
			// The list the shown adapter reads is replaced in onPostExecute, on the UI thread.
            temp = getData();
            
            return ""; 
	    } 
	    @Override
	    protected void onPostExecute(String result) {
            // The fetched rows become both the shown list and the cache of the current tab.
            mListItem = temp;
            if(type==1){
            	listData1 = mListItem;
            }else if(type==2){
            	listData2 = mListItem;
            }else{
            	listData3 = mListItem;
            }
	    	// The ad views are built before the list, because initListView adds them as headers.
	    	initAdViews(adImages);
	    	initListView();
	    	
	    	removeLoadingDialog();
	    	if(type==1){
				viewGroup.initToScroll(0);
			}else if(type==2){
				viewGroup2.initToScroll(0);
			}
	    	
	    	root.invalidate();
	    	
	    	// Placeholders are shown first. Real ad and list images are loaded afterwards in
	    	// separate tasks; the ad task only when the city has ads.
	    	if(adImages!=null){
	    		LoadADImageTask loadADTask = new LoadADImageTask();
	    		loadADTask.execute("");
	    	}
	    	
	    	LoadImageTask loadTask = new LoadImageTask();
           	loadTask.execute("");
	        
		}
	}
	
	/**
	 * Fetches the next page and appends it to the shown list, then scrolls back near the tapped
	 * "more" row.
	 */
	private class LoadSecondTask extends AsyncTask<Object, Object, String> {
		private List<Map<String, Object>> temp;
		public LoadSecondTask(){}
		@Override
		protected String doInBackground(Object... urls) { 
			
			// Only fetches: the shown list is changed in onPostExecute, on the UI thread.
			temp = getData();
            if(type==1){
            	listData1 = mListItem;
            }else if(type==2){
            	listData2 = mListItem;
            }else{
            	listData3 = mListItem;
            }
            
            return ""; 
	    } 
	    @Override
	    protected void onPostExecute(String result) {
			// Drops the trailing empty placeholder row before appending the next page. The new
			// page brings its own placeholder, so exactly one stays at the end. A failed page
			// brings nothing: the old placeholder stays and the page number goes back, so its tap
			// asks again.
			if(temp.size()>0){
				mListItem.remove(mListItem.size()-1);
			}else{
				page -= 1;
			}
            // Appending to mListItem also grows the current tab's cache, because both refer to the
            // same list.
            int num = temp.size();
            for(int i=0; i<num; i++){
            	mListItem.add(temp.get(i));
            }
	    	
	    	initListView();
        	
        	//小屏手机滚动翻页
        	int index = lastChildIndex; 
        	// Scrolls back a few rows so the end of the old page stays in view; for example,
        	// lastChildIndex 11 on a 480-wide screen selects 6, and lastChildIndex 2 falls through
        	// to 2-2 = 0.
        	if((lastChildIndex-5)>=0 && winWidth>=480){
        		index = lastChildIndex-5;
        	}else if((lastChildIndex-4)>=0 && winWidth>=320){
        		index = lastChildIndex-4;
        	}else if((lastChildIndex-3)>=0){
        		index = lastChildIndex-3;
        	}else if((lastChildIndex-2)>=0){
        		index = lastChildIndex-2;
        	}else if((lastChildIndex-1)>=0){
        		index = lastChildIndex-1;
        	}
        	listView.setSelection(index);
        	
	    	removeLoadingDialog();
	    	// isFinish was set in getData when this page was empty.
	    	if(isFinish){
				new AlertDialog.Builder(HouseNewGroupActivity.this).setTitle("温馨提示")
				.setMessage("到底啦！")
				.setNegativeButton("我知道了", null).show();
			}
	    	
	    	LoadImageTask loadTask = new LoadImageTask();
          	loadTask.execute("");
	    	
		}
	}
	
	/**
	 * Decodes the row images in the background, then redraws the list so rows pick up the new
	 * bitmaps.
	 */
	private class LoadImageTask extends AsyncTask<Object, Object, String> {
		public LoadImageTask(){}
		@Override
		protected String doInBackground(Object... urls) { 
			
			reflushImages();
           
            return ""; 
	    } 
	    @Override
	    protected void onPostExecute(String result) {
	    	adapter.notifyDataSetChanged();
	    	listView.invalidate();
		}
	}
	
	private class LoadADImageTask extends AsyncTask<Object, Object, String> {
		public LoadADImageTask(){}
		@Override
		protected String doInBackground(Object... urls) { 
			
			reflushADImages();
	    	
            return null; 
	    } 
	    @Override
	    protected void onPostExecute(String result) {
	    	// Child order matches initAdViews: with 5 ads, middle is 2, so ads 0 and 1 go to
	    	// viewGroup children 0 and 1, and ads 2 to 4 go to viewGroup2 children 0 to 2.
	    	int num = adImages.length;
	    	int middle = num/2;
	    	for(int i = 0; i < middle; i++){
				((ImageView)viewGroup.getChildAt(i)).setImageBitmap(adImages[i]);
			}
	    	for(int i = middle; i < num; i++){
				((ImageView)viewGroup2.getChildAt(i-middle)).setImageBitmap(adImages[i]);
			}
	    	viewGroup.invalidate();
	    	viewGroup2.invalidate();
	    	listView.invalidate();
	    	
	    	// The new images are now set, so the old ones parked by onActivityResult are no longer
	    	// drawn and can be recycled.
	    	clearMemory();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	    // Only a city choice from the request made by buttonListener, with result code 100, is
	    // handled here.
	    if(requestCode == 500 && resultCode == 100){
	    	int idCity = data.getIntExtra("fieldID", 7);
	    	String nameCity = data.getStringExtra("fieldName");
	    	// Choosing the current city again changes nothing and loads nothing.
	    	if(idCity != cityID){
	    		cityID = idCity;
	    		cityName = nameCity;
		    	cityTabBtn.setText(nameCity);
		    	// Keeps the current tab highlighted while the new city loads.
		    	reflushTabs();
		    	myApp.setCityId(cityID);
				myApp.setCityName(cityName);
		    	
		    	// The old ad bitmaps are still drawn by the current headers, so they are parked
		    	// here. clearMemory recycles them only after LoadADImageTask has set the new
		    	// images. A slot whose download failed still holds a shared placeholder, which
		    	// getAdImages hands out again, so it is not parked; a city without ads has none.
		    	if(recycledImages==null)
		    		recycledImages = new ArrayList<Bitmap>();
		    	
		    	for(int i=0; adImages!=null && i<adImages.length; i++){
		    		if(adImages[i] != defaultADImages[i%4])
		    			recycledImages.add(adImages[i]);
		    	}
		    	// Null makes LoadMainTask fetch the new city's ads.
		    	adImages = null;
		    	// Emptying the caches makes showView fetch page 1 for the new city instead of
		    	// reusing the old rows.
		    	if(listData1 != null && listData1.size()>0)
		    		listData1.clear();
		    	if(listData2 != null && listData2.size()>0)
		    		listData2.clear();
		    	if(listData3 != null && listData3.size()>0)
		    		listData3.clear();
		    	showView();
	    	}
	    	
	    }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Recycles each parked bitmap once and empties the list, so a later call does not recycle them
	 * again; System.gc only requests a collection.
	 */
	private void clearMemory(){
		if(recycledImages!=null && recycledImages.size()>0){
			int num = recycledImages.size();
			for(int i=0; i<num; i++){
				recycledImages.get(i).recycle();
			}
			recycledImages.clear();
    	}
		
		System.gc();
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Calls to MobclickAgent.onResume and onPause are paired with the activity's own resume
		// and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
