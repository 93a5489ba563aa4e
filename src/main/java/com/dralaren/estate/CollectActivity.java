/*
 * Shows the user's saved estates as a list with thumbnails, read from locally stored properties,
 * and lets the user open one or delete it. onCreate builds the screen and shows a spinning loader,
 * then LoadMainTask builds the rows with getData off the UI thread. Back on the UI thread it
 * creates the ListView and MyAdapter, removes the loader and starts LoadImageTask. LoadImageTask
 * swaps placeholder thumbnails for real ones through reflushImages, then refreshes the list. The
 * adapter, click listener, both tasks and onDestroy all share mListItem, so it must be assigned
 * before the adapter is created.
 */
package com.dralaren.estate;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.detail.DetailGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends Activity {
    private final String TAG = "CollectActivity";
	private ImageButton backBtn;
	private TextView tvTitle;
	public static final String BaseUrl = "http://api2.estate.example:82";
	private LinearLayout bodyView;
	/**
	 * Row maps: listImage holds a Bitmap, listImagePath a path or "", listTitle and listContent
	 * strings, listDate an Integer price, 360num an Integer flag and xiaoquid an Integer id.
	 */
	private List<Map<String, Object>> mListItem;
	private ListView listView = null;
	private MyAdapter adapter = null;
	
	/**
	 * Decoded once in onCreate; every row starts from a rounded version of it, and it is reused
	 * when a thumbnail fails to load.
	 */
	private Bitmap defaultAvatar = null;
	
	/**
	 * Display width in pixels; sets the loader's top margin and picks the thumbnail size tier in
	 * getView.
	 */
	private int winWidth = 0;
	private View rootView;
	
	private RelativeLayout root = null;
	private ImageView loadingView;
	private Animation anim;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		 // The inflated layout is wrapped in a RelativeLayout so the loader can be laid over it
		 // and later removed.
		 root = new RelativeLayout(this);
		 rootView = LayoutInflater.from(this).inflate(R.layout.webgroup, null);
		 LayoutParams lpRoot = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		 root.addView(rootView,lpRoot);
		 this.setContentView(root);
 
		Display dis = getWindowManager().getDefaultDisplay();
		// Must be set before initMainView, which uses it for the margin: a 480 px wide screen
		// gives 480*220/320 = 330 px.
		winWidth = dis.getWidth();
		
		defaultAvatar = BitmapFactory.decodeResource(this.getResources(),R.drawable.smallpic2);
		initMainView();
		LoadMainTask asynTask = new LoadMainTask();
		// Relies on initMainView having created loadingView and anim.
		showLoadingDialog();
		asynTask.execute("");
	}

	
	/**
	 * Second loading phase, started only after the list is on screen, so rows first show
	 * placeholders.
	 */
	private class LoadImageTask extends AsyncTask<Object,Object,String>{
		@Override
		protected String doInBackground(Object... params) {
			reflushImages();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result){
			// Runs on the UI thread; the refresh makes rows redraw with the bitmaps that
			// reflushImages stored in the shared maps.
			adapter.notifyDataSetChanged();
			listView.invalidate();
		}
	}
	private class LoadMainTask extends AsyncTask<Object,Object,String>{
		@Override
		protected String doInBackground(Object... params) {
			// Assigned in the background before onPostExecute builds the adapter, whose getCount
			// reads this list.
			mListItem = getData();
			return "";
		}
		
		@Override
		protected void onPostExecute(String result){
			listView = new ListView(CollectActivity.this);
			// Clears whatever the layout put in the body before the new list is added.
			bodyView.removeAllViews();
			adapter = new MyAdapter(CollectActivity.this);
			listView.setAdapter(adapter);
			Bitmap dividerBMP = BitmapFactory.decodeResource(getResources(),R.drawable.line);
			listView.setDivider(new BitmapDrawable(dividerBMP));
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setOnItemClickListener(itemListener);
			
			bodyView.addView(listView);
			bodyView.invalidate();
			removeLoadingDialog();
			LoadImageTask asynTask = new LoadImageTask();
			asynTask.execute("");
		}
	}
	private void initMainView(){
		bodyView = (LinearLayout)rootView.findViewById(R.id.webBody);
		backBtn = (ImageButton)rootView.findViewById(R.id.backBtn);
		tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CollectActivity.this.finish();
			}
		});
		String strTitle = this.getIntent().getStringExtra("title");
		// Default title when the intent has none. A 15-character title is cut to its first 12
		// characters plus "...".
		if(strTitle == null){strTitle = "楼盘收藏";}
		if(strTitle.length()>12){
			strTitle = strTitle.substring(0, 12)+"...";
		}
		tvTitle.setText(strTitle);
		
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Scales a 220 px offset designed for a 320 px wide screen to the real width.
		lpLoading.topMargin = winWidth*220/320;
		loadingView.setLayoutParams(lpLoading);
		anim = AnimationUtils.loadAnimation(this,R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// Linear interpolation and infinite repeat keep the spinner turning at a steady speed
		// until removeLoadingDialog clears it.
		anim.setRepeatCount(Animation.INFINITE);
	}
	private void showLoadingDialog(){
		 // Adding a view that already has a parent throws, so each call must be followed by
		 // removeLoadingDialog before it is called again.
		 root.addView(loadingView);
		 loadingView.setVisibility(View.VISIBLE);
		 loadingView.startAnimation(anim);
		 loadingView.invalidate();
		 root.invalidate();
	}
	private void removeLoadingDialog(){
		 loadingView.clearAnimation();
		 loadingView.setVisibility(View.GONE);
		 loadingView.invalidate();
		 root.removeView(loadingView);
		 root.invalidate();
	}
	public List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> list = null;
		// The saved favourites are a JSON string under collectData, which FilesTool.jsToList turns
		// into row maps.
		Properties settings = FilesTool.load(this);
		
		if(settings != null && settings.getProperty("collectData")!= null){
			String jsStr = (String)settings.get("collectData");
			JSONObject jsResult;
			try {
				jsResult = new JSONObject(jsStr);
				list = FilesTool.jsToList(jsResult);
				if(list != null){
					int num = list.size();
					Bitmap bm;
					String s = "";
					for(int i=0;i<num;i++){
						Map<String, Object> temp = list.get(i);
						// A missing or whitespace-only path becomes "", which reflushImages skips,
						// so that row keeps its placeholder.
						if(temp.get("listImagePath")!= null && !((String)temp.get("listImagePath")).trim().equals("")){
							s = (String)temp.get("listImagePath");
						}else{
							s = "";
						}
						// placeholder image until the real one is loaded by reflushImages()
						bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10);
						temp.put("listImage", bm);
						temp.put("listImagePath", s);
						temp.put("listTitle", temp.get("xiaoquName"));
					}
				}
			} catch (JSONException e) {
				// On a parse error the exception is reported and list stays null, which the
				// fallback below handles.
				e.printStackTrace();
				MobclickAgent.reportError(CollectActivity.this, e.getMessage());
			}
		}
		// The result is never null, so getCount and the click listener can index it safely.
		if(list==null){
			list = new ArrayList<Map<String, Object>>(); 
		}
		 
		return list; 
	}
	
	/**
	 * Items with a blank path keep their placeholder. Others are cached under /sdcard/estate/,
	 * decoded, scaled to 100x100 and rounded with radius 10. The loop works on a copy of the list,
	 * so a row deleted or the list cleared meanwhile on the UI thread does not shift it.
	 */
	public void reflushImages(){
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(mListItem);
		int num = items.size();
		Bitmap bm;
		for(int i=0;i<num;i++){
			Map<String, Object> item = items.get(i);
			String path = (String)item.get("listImagePath");
			if(path != null && !path.trim().equals("")){
				try {
					// Gets a local copy of the image, which is then read through the
					// ContentResolver.
					Uri uri = FilesTool.cacheFile(path,"/sdcard/estate/");
					InputStream is = getContentResolver().openInputStream(uri);
					Bitmap tempBMP = BitmapFactory.decodeStream(is);
					is.close();
					// If decoding fails and returns null, scaling throws, and the catch below
					// handles it.
					bm = Bitmap.createScaledBitmap(tempBMP,100,100,true);
					bm = WebTools.getRoundedCornerBitmap(bm,10);
			        tempBMP.recycle();
				} catch (Exception e) {
					// On any failure the cached file for that path is deleted and the row gets a
					// rounded placeholder.
					Log.i(TAG,"getData"+e.getMessage());
					FilesTool.deleteCache(path,"/sdcard/estate/");
					bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10);
					MobclickAgent.reportError(CollectActivity.this, e.getMessage()+"picPath:"+path);
				}
				// Writes into the map shared with mListItem, so the adapter sees the new bitmap
				// after the refresh.
				item.remove("listImage");
				item.put("listImage", bm);
			}
		}
	}
	private OnItemClickListener itemListener = new OnItemClickListener(){
		@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(CollectActivity.this, DetailGroupActivity.class);
				// Position indexes mListItem directly; listTitle is passed as xiaoquName along
				// with the Integer xiaoquid.
				intent.putExtra("xiaoquName", (String)mListItem.get(position).get("listTitle"));
				intent.putExtra("xiaoquid", (Integer)mListItem.get(position).get("xiaoquid"));
				startActivity(intent);
			}
		};
	
	/**
	 * holder is a field, so it always refers to the holder of the row bound most recently.
	 */
	public class MyAdapter extends BaseAdapter { 
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override 
		public int getCount() { 
			return mListItem.size(); 
		} 
		
		@Override 
		public Object getItem(int position) { 
			// Neither method is used for lookups; clicks and binding read mListItem by position.
			return null; 
		} 
		
		@Override 
		public long getItemId(int position) { 
			return 0; 
		} 

		public void removeItem(int position)
		{
			// Removes the row, redraws the list, and writes the remaining list back to storage so
			// the deletion persists.
			mListItem.remove(position);
			this.notifyDataSetChanged();
			FilesTool.saveData(CollectActivity.this,mListItem);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 

			try {
				 
				 // A recycled view is reused only if it carries a holder; otherwise the row is
				 // inflated and its thumbnail sized by width tier.
				 if(convertView != null && convertView.getTag() != null){
	    				holder = (ViewHolder)convertView.getTag();
						
					}else{
						holder = new ViewHolder(); 
						convertView = mInflater.inflate(R.layout.list_item_collect,null);
						holder.listImage = (ImageView)convertView.findViewById(R.id.listImage);
						
						// Tiers: 480 or more gives 102x106, 241 to 479 gives 68x70, 240 or less
						// gives 64x60; a 320 px screen uses 68x70.
						if(winWidth >= 480){
							LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(102,106);
							lpContainer.setMargins(4,5,3,5);
							holder.listImage.setLayoutParams(lpContainer);
							holder.listImage.setScaleType(ScaleType.FIT_XY);
						}
						if(winWidth > 240 && winWidth < 480){
							LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(68,70);
							lpContainer.setMargins(3,4,4,4);
							holder.listImage.setLayoutParams(lpContainer);
							holder.listImage.setScaleType(ScaleType.FIT_XY);
						}
						else if(winWidth <= 240){
							LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(64,60);
							lpContainer.setMargins(4,4,4,4);
							holder.listImage.setLayoutParams(lpContainer);
							holder.listImage.setScaleType(ScaleType.FIT_XY);
						}
						
						holder.title=(TextView)convertView.findViewById(R.id.listTittle);
						holder.content = (TextView)convertView.findViewById(R.id.listContent);
						holder.price = (TextView)convertView.findViewById(R.id.listDate);
						 
						holder.listRight = (ImageView) convertView.findViewById(R.id.listRight); 
						
						convertView.setTag(holder);
					}
				// The thumbnail is set as the background and a 360 overlay is drawn on top:
				// flag360 when the count is above zero, flag360_none otherwise.
				int num360 = (Integer)mListItem.get(position).get("360num");
				if(num360 > 0){
					holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)mListItem.get(position).get("listImage")));
					holder.listImage.setImageResource(R.drawable.flag360);
				}
				else{
					holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)mListItem.get(position).get("listImage")));
					holder.listImage.setImageResource(R.drawable.flag360_none);
				}
					 
					String title = (String)mListItem.get(position).get("listTitle");
					// Titles longer than 8 characters and content longer than 42 are cut and
					// followed by "...".
					if(title.length() > 8){
						title = title.substring(0,8)+"...";
					}
					holder.title.setText(title);
					String content = (String)mListItem.get(position).get("listContent");
					if(content.length() > 42){
						content = content.substring(0,42) +"...";
					}
					holder.content.setText(content);
					
					
					int myprice = (Integer)mListItem.get(position).get("listDate");
					// listDate holds the price; 8500 shows "8500元", and 0 or below shows "待定".
					String s = myprice >0 ? myprice+"元":"待定";
					holder.price.setText(s);
					 
				  // A new listener each time the row is bound captures that row's current position
				  // for deletion.
				  holder.listRight.setOnClickListener(new LVButtonListener(position)); 
			} catch (Exception e) {
				// A missing or mistyped key throws here; the error is logged and reported, and the
				// partly bound view is still returned.
				Log.i(TAG,"Error:"+e.getMessage());
				MobclickAgent.reportError(CollectActivity.this, e.getMessage());
			}
			 return convertView; 
		}
		
		class LVButtonListener implements OnClickListener
		  { 
			private int position;
			public LVButtonListener(int pos){
				position = pos;
				
			}
			@Override
			public void onClick(View v) { 
				int vid = v.getId(); 
				// Every row is inflated from the same layout, so the id match holds for any row's
				// delete button.
				if(vid == holder.listRight.getId()){ 
					removeItem(position);
				} 
		
			} 
		  } 
	} 
	
	 /**
	  * Attached to each row view as its tag, so a recycled row skips the findViewById lookups.
	  */
	 public final class ViewHolder{
			public ImageView listImage; 
			public TextView title;
			public TextView content;
			public TextView price;
			  
			public ImageView listRight;
		}

	 @Override 
	 protected void onDestroy() { 
	 Log.i(TAG,"CollectActivity:Destroy");
	 // Recycles every row bitmap and empties the list, so no row can be drawn afterward.
	 if(mListItem!=null){
			int num = mListItem.size();
			for(int i=0;i<num;i++){
				if(mListItem.get(i).get("listImage")!=null)
					((Bitmap)mListItem.get(i).get("listImage")).recycle();
			}
			mListItem.clear();
		}
	 System.gc();
	 super.onDestroy(); 
	 }

	 @Override
	public void onResume() {
	 super.onResume();
	 // The analytics session calls are paired: onResume here and onPause below.
	 MobclickAgent.onResume(this);
	}

    @Override
	public void onPause() {
	 super.onPause();
	 MobclickAgent.onPause(this);
	 }
}
