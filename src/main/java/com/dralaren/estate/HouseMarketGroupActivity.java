/*
 * Shows three tabbed lists of housing news, with type 1 to 3 choosing the tab, the endpoint and
 * the JSON key. Each list is fetched one 20-item page at a time as JSON over HTTP by getData.
 * LoadMainTask builds a tab's first page, and each tab's list is cached so returning to it needs
 * no new request. A trailing empty map acts as a "more" footer row, and clicking it runs
 * LoadSecondTask to append the next page. After each list is rebuilt, LoadImageTask swaps the
 * placeholder bitmaps for downloaded thumbnails, and all three tasks share the fields type, page
 * and mListItem. While a task runs, a spinner covers the screen and the tab buttons and list are
 * disabled.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.components.WebGroupActivity;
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

/**
 * Holds the screen's state, which is set on the UI thread and read by the background tasks.
 */
public class HouseMarketGroupActivity extends Activity {
	private MyApplication myApp;
	private LinearLayout bodyView;
	private Button recommendedBtn;
	private Button headlineBtn;
	private Button hotspotBtn;
	private ImageView loadingView;
	private Animation anim; 
	
	private final String TAG = "HouseMarket";
	private ListView listView = null;
	private MyAdapter adapter = null;
	
	private Bitmap defaultAvatar = null;
	private List<Map<String,Object>> mListItem;
	private int winWidth = 0;
	/**
	 * Used only when the application reports city id 0; otherwise onCreate replaces it.
	 */
	private int cityID = 7;
	public final static String BaseUrl = "http://api.estate-data.example:82";
	/**
	 * Valid values are 1, 2 and 3. Any other value gives getData an empty URL and no JSON key.
	 */
	private int type = 1; //1=推荐,2=头条,3=热点
	/**
	 * Page number of the shown tab, sent as the page parameter; 1 is the first page.
	 */
	private int page = 1;
	/**
	 * Indexed directly by type, so slot 0 is unused and four slots cover types 1 to 3.
	 */
	private int[] pages = {1, 1, 1, 1}; //每个标签已加载的页数,按type
	/**
	 * Set by getData when a page comes back empty, and read after a footer load to show the
	 * end-of-list alert; only a tab switch clears it.
	 */
	private boolean isFinish = false;
	/**
	 * Position of the footer row last clicked, used to restore scrolling after the list is
	 * rebuilt.
	 */
	private int lastChildIndex = 0;
	private RelativeLayout root = null;
	/**
	 * Per-tab caches for types 1, 2 and 3; while a tab is shown, mListItem points at the same list
	 * object.
	 */
	private List<Map<String,Object>> listData1;
	private List<Map<String,Object>> listData2;
	private List<Map<String,Object>> listData3;
	private View rootView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The inflated layout is wrapped in a RelativeLayout so the spinner can later be added on
        // top of it, centred.
        root = new RelativeLayout(this);
        
        rootView = LayoutInflater.from(this).inflate(R.layout.housemarket_group, null);
        
        RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        root.addView(rootView, lpRoot);
        this.setContentView(root);
        
        myApp = (MyApplication)getApplication();
        
        Display dis = getWindowManager().getDefaultDisplay();
		// winWidth must be read before initMainView, which uses it for the spinner margin and
		// later for row sizing.
		winWidth = dis.getWidth();
        
        defaultAvatar = BitmapFactory.decodeResource(this.getResources(), R.drawable.smallpic2);
        
        initMainView();
        // A city id of 0 keeps the default.
        if(myApp.getCityId() != 0){
        	cityID = myApp.getCityId();
        }
  
        type = 1;
        showView();
        
    }
    
 private void initMainView(){
	 bodyView = (LinearLayout)rootView.findViewById(R.id.houseBody);
	 recommendedBtn = (Button)rootView.findViewById(R.id.recommendedBtn);
	 headlineBtn = (Button)rootView.findViewById(R.id.headlineBtn);
	 hotspotBtn = (Button)rootView.findViewById(R.id.hotspotBtn);
	 recommendedBtn.setOnClickListener(buttonListener);
	 headlineBtn.setOnClickListener(buttonListener);
	 hotspotBtn.setOnClickListener(buttonListener);
	 
	 loadingView = new ImageView(this);
	 loadingView.setImageResource(R.drawable.loadingcircle);
	 loadingView.setBackgroundColor(Color.TRANSPARENT);
	 RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	 lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
	 // The margin scales with screen width: at width 480 it is 480*220/320 = 330 px, and at 320 it
	 // is 220 px.
	 lpLoading.topMargin = winWidth*220/320;
	 loadingView.setLayoutParams(lpLoading);
	 anim = AnimationUtils.loadAnimation(this ,R.anim.loading_rotate); 
	 LinearInterpolator lir = new LinearInterpolator();
	 anim.setInterpolator(lir);
	 // Repeats until removeLoadingDialog clears the animation.
	 anim.setRepeatCount(Animation.INFINITE);
 }
 
 private void showView(){
	 reflushTabs();
	 // Without a network only a toast is shown, but the tab highlight has already changed and the
	 // old list stays.
	 if(!WebTools.isNetworkConnected(HouseMarketGroupActivity.this)){
		Toast.makeText(HouseMarketGroupActivity.this,
				"抱歉，网络连接失败，请稍后重试！",
				Toast.LENGTH_SHORT).show();
		
	}else{ 
		// A cached tab goes on from the page it had loaded.
		page = pages[type];
		// The adapter reads mListItem directly, so pointing the field at the cached list and
		// notifying is enough to show the other tab. The adapter and listView exist here because a
		// cache is only filled after LoadMainTask built them.
		if(type == 1){
			if(listData1 != null && listData1.size() > 0){
				mListItem = listData1;
				adapter.notifyDataSetChanged();
				listView.invalidate();
				return;
			}
			
		}else if(type ==2){
			if(listData2 != null && listData2.size() > 0){
				mListItem = listData2;
				adapter.notifyDataSetChanged();
				listView.invalidate();
				return;
			}
		}else{
			if(listData3 != null && listData3.size() > 0){
				mListItem = listData3;
				adapter.notifyDataSetChanged();
				listView.invalidate();
				return;
			}
		}
		// A tab with no cached rows always starts again at page 1, overriding the saved page.
		page = 1;
		LoadMainTask asynTask = new LoadMainTask();  
		showLoadingDialog();
		asynTask.execute(""); 
	 }
 }
 
 private void showLoadingDialog(){
	 // A view that still has a parent cannot be added again, so any earlier spinner is detached
	 // first.
	 if(loadingView.isShown() || loadingView.getParent()!=null){
		 removeLoadingDialog();
	 }
	 
	 root.addView(loadingView);
	 loadingView.setVisibility(View.VISIBLE);
	 loadingView.startAnimation(anim);
	 
	 loadingView.invalidate();
	 root.invalidate();
	 // With buttons and list disabled, type and page cannot change while a task is running.
	 recommendedBtn.setEnabled(false);
	 headlineBtn.setEnabled(false);
	 hotspotBtn.setEnabled(false);
	 if(listView != null)
		 listView.setEnabled(false);
 }
 
 /**
  * Reverses showLoadingDialog; each task's onPostExecute calls it once its list is in place.
  */
 private void removeLoadingDialog(){
	 loadingView.clearAnimation();
	 loadingView.setVisibility(View.GONE);
	 loadingView.invalidate();
	 root.removeView(loadingView);
	 root.invalidate();
	 
	 recommendedBtn.setEnabled(true);
	 headlineBtn.setEnabled(true);
	 hotspotBtn.setEnabled(true);
	 if(listView != null)
		 listView.setEnabled(true);
 }
 
 private void reflushTabs(){
	 // All three buttons are reset to normal backgrounds first, so only the one matching type ends
	 // up highlighted.
	 recommendedBtn.setBackgroundResource(R.drawable.btnleft);
	 headlineBtn.setBackgroundResource(R.drawable.btnmid);
	 hotspotBtn.setBackgroundResource(R.drawable.btnright);
	 switch(type){
	 case 1:
		 recommendedBtn.setBackgroundResource(R.drawable.btnleft_hl);
		 break;
	 case 2:
		 headlineBtn.setBackgroundResource(R.drawable.btnmid_hl);
		 break;
	 case 3:
		 hotspotBtn.setBackgroundResource(R.drawable.btnright_hl);
		 break;
	 default:break;
	 }
	 
 }
 
 private View.OnClickListener buttonListener = new View.OnClickListener(){

		public void onClick(View v) {
			// Every tab switch keeps the shown tab's page for its return and resets the end-of-data
			// flag; showView then takes the new tab's page.
			pages[type] = page;
			isFinish = false;
			switch(v.getId()){
			case R.id.recommendedBtn:
				type = 1;
				showView();
				break;
			case R.id.headlineBtn:
				type = 2;
				showView();
				break;
			case R.id.hotspotBtn:
				type = 3;
				showView();
				break;
			default:break;
				
			}
		}
    	
    };
    
    /**
     * Runs on the AsyncTask background thread. Each row with a non-blank image path gets its
     * "listImage" placeholder replaced by a 100x100 bitmap with rounded corners. Rows without a
     * path, including the footer entry, keep what they have. The loop works on a copy of the
     * list, so a tab switch or a next page meanwhile on the UI thread does not shift it.
     */
    public void reflushImages(){
    	Bitmap bm ;
    	List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(mListItem);
    	for (int i = 0; i< items.size(); i++){
    		 Map<String,Object> item = items.get(i);
    		 String path = (String)item.get("listImagePath");
    		 // Rows with an empty path and the footer map, which has no path key, are skipped.
    		 if(path != null && !path.trim().equals("")){
    			 try{ 
	    			 // FilesTool.cacheFile gives a Uri for the image under the sdcard folder,
	    			 // which is then read through the content resolver.
	    			 Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
	    			 InputStream is = getContentResolver().openInputStream(uri);
	 				 Bitmap tempBMP = BitmapFactory.decodeStream(is);
	 				 is.close();
	    			 // The decoded image is scaled to 100x100 and rounded with radius 10, and the
	    			 // full-size source is recycled once the copy exists.
	    			 bm = WebTools.getRoundedCornerBitmap(Bitmap.createScaledBitmap(tempBMP, 100, 100, true), 10);
	    			 tempBMP.recycle();
    			 }catch(Exception ex){
    				 // On any failure the path is logged, FilesTool.deleteCache is called for it,
    				 // the error is reported, and the row gets the rounded default avatar instead.
    				 Log.i(TAG, "getData："+path);
    				 FilesTool.deleteCache(path, "/sdcard/estate/");
    				 bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10.0f);
    				 MobclickAgent.reportError(this, ex.getMessage()+"picPath:"+path);
    			 }
    			 item.remove("listImage");
    			 item.put("listImage", bm);
    		}
    	}
    }
    
    /**
     * Loads the first page of a tab and rebuilds the list view around it.
     */
    private class LoadMainTask extends AsyncTask<Object, Object, String> {
    	private List<Map<String,Object>> temp;

		@Override
		protected String doInBackground(Object... params) {
			// Only fetches: the list the shown adapter reads is replaced in onPostExecute, on the
			// UI thread.
			temp = getData();
			return "";
		}
		
		protected void onPostExecute(String s) {
			// type is read here, after the fetch; the buttons stay disabled during the task, so it
			// still names the tab that was fetched.
			mListItem = temp;
			if(type == 1){
				listData1 = mListItem;
			}else if(type == 2){
				listData2 = mListItem;
			}else{
				listData3 = mListItem;
			}
			// Each load builds a new ListView and adapter rather than reusing the old ones.
			bodyView.removeAllViews();
			listView = new ListView(HouseMarketGroupActivity.this);
			adapter = new MyAdapter(HouseMarketGroupActivity.this);
			listView.setAdapter(adapter);
			 Bitmap dividerBMP = BitmapFactory.decodeResource(HouseMarketGroupActivity.this.getResources(),R.drawable.line);
			 listView.setDivider(new BitmapDrawable(dividerBMP));
			 listView.setVerticalFadingEdgeEnabled(false);
			 listView.setOnItemClickListener(listItemListener); 
			 bodyView.addView(listView);
			 bodyView.invalidate();
			removeLoadingDialog(); 
			// The rows appear with placeholders first; thumbnails follow once LoadImageTask
			// finishes.
			new LoadImageTask().execute(""); 
		}
    }
    
    /**
     * Fetches the page after the footer click and appends it to the shown tab's list.
     */
    private class LoadSecondTask extends AsyncTask<Object, Object, String> {
    	private List<Map<String,Object>> temp;

		@Override
		protected String doInBackground(Object... params) {
			// Only fetches: the shown list is changed in onPostExecute, on the UI thread.
			temp = getData();
			// mListItem already is this tab's cached list object, so the cache also sees the rows
			// that onPostExecute appends.
			if(type == 1){
				listData1 = mListItem;
			}else if(type == 2){
				listData2 = mListItem;
			}else{
				listData3 = mListItem;
			}
			return "";
		}
		
		protected void onPostExecute(String s) {
			// Drops the trailing empty footer entry before the next page is appended. The new page
			// brings its own footer entry, so exactly one stays at the end. A failed page brings
			// nothing: the old footer stays and the page number goes back, so the footer asks again.
			if(temp.size() > 0){
				// Example: 20 rows plus footer make 21 entries. Removing the footer leaves 20, and
				// adding a new page of 21 entries gives 41, with the footer at index 40.
				mListItem.remove(mListItem.size()-1);
			}else{
				page -= 1;
			}
			for(int i = 0,num = temp.size() ;i<num;i++){
				mListItem.add(temp.get(i)); 
			}
			listView = new ListView(HouseMarketGroupActivity.this);
			bodyView.removeAllViews();
			adapter = new MyAdapter(HouseMarketGroupActivity.this);
			listView.setAdapter(adapter);
			 Bitmap dividerBMP = BitmapFactory.decodeResource(HouseMarketGroupActivity.this.getResources(),R.drawable.line);
			 listView.setDivider(new BitmapDrawable(dividerBMP));
			 listView.setVerticalFadingEdgeEnabled(false);
			 listView.setOnItemClickListener(listItemListener); 
			 bodyView.addView(listView);
			 bodyView.invalidate();
			// Scrolls back a few rows before the clicked footer so earlier items stay in view.
			// With the footer at 20, this gives 15 at width 480 or more, 16 at 320 or more, and 17
			// otherwise; small indexes step back less, down to 0.
			int index = lastChildIndex;
			
			if(lastChildIndex -5 >=0 && winWidth >= 480){
				index = lastChildIndex -5 ;
			}else if(lastChildIndex -4 >=0 && winWidth >= 320){
				index = lastChildIndex -4 ;
			}else if(lastChildIndex -3 >=0){
				index = lastChildIndex -3 ;
			}else if(lastChildIndex -2 >=0){
				index = lastChildIndex -2 ;
			}else if(lastChildIndex -1 >=0){
				index = lastChildIndex -1 ;
			}
			listView.setSelection(index);
			removeLoadingDialog();
			// The alert reports that an empty page came back.
			if(isFinish){
		    	new AlertDialog.Builder(HouseMarketGroupActivity.this)
		       .setTitle("温馨提示")
		       .setMessage("到底啦！")
		       .setNegativeButton("我知道了", null)
		       .show();
			}
			// Runs over the whole list again, including rows whose thumbnails were already
			// replaced.
			new LoadImageTask().execute("");
		}    	
    }
    
    private class LoadImageTask extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			reflushImages();
			return null;
		}
		
		protected void onPostExecute(String s) {
			// The image task changed the maps in place, so the adapter only needs to redraw.
			adapter.notifyDataSetChanged();
			listView.invalidate();
		}
    	
    }
    
    /**
     * Runs on a background thread. It builds the URL from type, cityID and page with count 20, and
     * parses the array under the key for that type into row maps. The JSON keys pic, subject,
     * dateline and url become listImagePath, listTitle, listDate and listUrl.
     */
    public List<Map<String,Object>> getData() {
    	String jsonUrl = "";
    	switch(type){
    	case 1:
    		jsonUrl = BaseUrl+"/getRecommended?uid=123&cityID="+cityID+"&count=20&page="+page;
    		break;
    	case 2:
    		jsonUrl = BaseUrl+"/getHeadline?uid=123&cityID="+cityID+"&count=20&page="+page;
    		break;
    	case 3:
    		jsonUrl = BaseUrl+"/getHotspot?uid=123&cityID="+cityID+"&count=20&page="+page;
    		break;
    	default:break;
    	}
        String jsonStr = WebTools.getDataByHttpClient(jsonUrl);
	    JSONObject result;
	    List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	    try
	    { 
	    	result = new JSONObject(jsonStr);
	        JSONArray recommendedList = new JSONArray();
	        switch(type){
	        case 1:
	        	recommendedList = result.getJSONArray("recommends");
	        	break;
	        case 2:
	        	recommendedList = result.getJSONArray("headline");
	        	break;
	        case 3:
	        	recommendedList = result.getJSONArray("hotspot");
	        	break;
	        default:break;
	        }
	        // An empty array marks the end of the data for this tab.
	        if(recommendedList.length()<=0){
	        	isFinish = true;	
	        }
	        for(int i = 0,num = recommendedList.length();i<num;i++){
	        	JSONObject temp = recommendedList.getJSONObject(i);
        		Map<String,Object> item = new HashMap<String,Object>();
	        	String s = "";
	        	// A missing or blank pic leaves the path "", which reflushImages then skips.
	        	if(temp.getString("pic")!= null && !temp.getString("pic").trim().equals("")){
	        		s = temp.getString("pic");
	        	}
	        	// Each row gets its own rounded copy of the default avatar as a placeholder until
	        	// its thumbnail loads.
	        	Bitmap bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10.0f);
        		item.put("listImage", bm);
        		item.put("listImagePath", s);
        		// Each "&quot" in the subject becomes a space.
        		String title = temp.getString("subject").replace("&quot", " ");
        		item.put("listTitle", title);
        		item.put("listDate", temp.getString("dateline"));
        		item.put("listUrl", temp.getString("url"));
        		data.add(item);
	        }
	        // Every successful fetch ends with one empty map. The adapter and the click listener
	        // treat the last position as the "more" footer row, so this entry must stay last. If
	        // parsing fails, the items parsed so far get the same trailing empty entry; a failed
	        // request gives an empty list.
	        Map<String,Object> item = new HashMap<String,Object>(); 
	        data.add(item);
	        return data;
	    }catch(Exception e){
	    		e.printStackTrace();
	    		MobclickAgent.reportError(this, e.getMessage());
	    		if(data.size() > 0){
	    			data.add(new HashMap<String,Object>());
	    		}
		}
        return data;
    }
    
    /**
     * Kept in the row view's tag so a recycled row can skip findViewById.
     */
    public final class ViewHolder{
    	public ImageView listImage;
    	public TextView content;
    	public TextView date; 
    }
    
    public class MyAdapter extends BaseAdapter {
    	 
        private LayoutInflater mInflater;
     
     
        public MyAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        } 
     
        public int getCount() {
            // The count includes the trailing footer entry.
            return mListItem.size();
        } 
     
        public Object getItem(int arg0) {
            // Nothing uses these; the click listener reads mListItem by position instead.
            return null;
        }
      
        public long getItemId(int arg0) {
            return 0;
        } 

       
        public View getView(int position, View convertView, ViewGroup parent) {
        		View view = null;
            // The footer is built new each time and has no tag, so when it comes back as
            // convertView the null-tag check inflates a fresh row instead.
            if (position == mListItem.size()-1){
            	TextView textView = new TextView(HouseMarketGroupActivity.this);
            	textView.setText("查看更多...");
            	textView.setTextColor(Color.rgb(208, 27, 9));
            	textView.setTextSize(18);
            	textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            	textView.setHeight(22);
            	textView.setBackgroundResource(R.drawable.list_selector4);
            	view = textView;
            }
            else{
            ViewHolder holder = null;
            try{
            if (convertView == null || convertView.getTag() == null) {
            	
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item2, null);
                convertView.setBackgroundResource(R.drawable.list_selector);
                holder.listImage = (ImageView)convertView.findViewById(R.id.listImage);
                // Thumbnail size follows screen width: 103x106 at 480 or more, 68x70 from 241 to
                // 479, and 64x60 at 240 or less.
                if(winWidth >= 480){
                	LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(103,106);
	                  lpContainer.setMargins(5, 5, 3, 5);
	                  holder.listImage.setLayoutParams(lpContainer);
	               	  holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }else if (winWidth > 240 && winWidth <480){
                	LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(68,70);
	                  lpContainer.setMargins(4, 4, 4, 4);
	                  holder.listImage.setLayoutParams(lpContainer);
	               	  holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }else if (winWidth <= 240){
                	LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(64,60);
		              lpContainer.setMargins(4, 4, 4, 4);
		              holder.listImage.setLayoutParams(lpContainer);
		           	  holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                holder.content=(TextView)convertView.findViewById(R.id.listContent);
                holder.date = (TextView)convertView.findViewById(R.id.listDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The row bitmap is drawn as the background, with the flag360_none image drawn over
            // it.
            holder.listImage.setBackgroundDrawable(new BitmapDrawable((Bitmap)mListItem.get(position).get("listImage")));
            holder.listImage.setImageResource(R.drawable.flag360_none);
            String title =(String)mListItem.get(position).get("listTitle");
            // A title longer than 28 characters keeps its first 28 and gains "...", for 31 in all.
            if(title.length() >28){
            	title = title.substring(0,28)+"...";
            }
            holder.content.setTextSize(17);
            holder.content.setText(title);
           
            holder.date.setText((String)mListItem.get(position).get("listDate"));
            
            }catch(Exception e){
            	// On any error the row is logged and reported, and the view is still returned as
            	// far as it was filled.
            	Log.i(TAG, "getView::"+e.getMessage());
            	MobclickAgent.reportError(HouseMarketGroupActivity.this, e.getMessage());
            }
            
            view = convertView;
            }
            return view;
        } 
    }
    
    private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The page number is raised before the task starts; if the new page comes back empty,
			// LoadSecondTask lowers it again.
			if(position == mListItem.size()-1){
				LoadSecondTask asynTask = new LoadSecondTask();
				page +=1;
				lastChildIndex = position;
				showLoadingDialog();
				asynTask.execute(""); 
			}else{
				// Any other row opens WebGroupActivity with its url, image path and title, and the
				// isShareDialog extra set to 1.
				Intent intent = new Intent(HouseMarketGroupActivity.this, WebGroupActivity.class);
				intent.putExtra("url",(String)mListItem.get(position).get("listUrl"));
				intent.putExtra("isShareDialog", 1);
				intent.putExtra("imgPath",(String)mListItem.get(position).get("listImagePath"));
				intent.putExtra("title", (String)mListItem.get(position).get("listTitle"));
				startActivity(intent);
				
			}
			
		}
    	
    };
    
    @Override
    protected void onDestroy(){
    	Log.i(TAG, "onDestroy");
    	// Each row bitmap in the shown list is recycled; the footer map has no listImage and is
    	// skipped.
    	if(mListItem != null){
	    	int num = mListItem.size();
	    	for(int i = 0;i< num;i++){
	    		if (mListItem.get(i).get("listImage")!= null){
	    			((Bitmap)mListItem.get(i).get("listImage")).recycle();
	    		}
	    	}
	    	mListItem.clear();
    	}
    	System.gc();
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back opens a confirm dialog and returns true to consume the key; the activity finishes
       // only on the positive button.
       if (keyCode == KeyEvent.KEYCODE_BACK) {     
     	   	new AlertDialog.Builder(this)
               .setTitle("退出确认")
               .setMessage("是否确认退出天下楼盘吗?")
               .setPositiveButton("确定", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					HouseMarketGroupActivity.this.finish();
					
				}
            	   
               })
               .setNegativeButton("取消", null)
               .show();
     	   	
     	   return true;
         }else{
           return super.onKeyDown(keyCode, event);
         }
     }
    
    @Override
	public void onResume(){
    	super.onResume();
    	// Analytics session calls are paired with the lifecycle: resume here, pause in onPause.
    	MobclickAgent.onResume(this);
    }
    
    @Override
	public void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
 
}
