/*
 * A full-screen picker that shows a single-choice list and sends the chosen entry back to the
 * activity that started it. The intent extra "type" picks the source of the list. Type 0 fetches
 * cities from a web service on a background LoadMainTask. Types 1 and 2 build fixed price and room
 * lists in memory. Each path fills the shared mListItem, which MyAdapter reads to draw rows and
 * itemListener reads on a tap; a tap returns the row's value and title, while the back button
 * closes the picker without setting a result.
 */
package com.dralaren.estate;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.utils.WebTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSelectActivity extends Activity {
	
    /**
     * Each row map holds "listTitle", "isSelected" and one value key, which is "cityID", "tprice"
     * or "roomType" depending on type. It must be assigned before a ListView is attached, because
     * getCount reads its size.
     */
    private List<Map<String, Object>> mListItem; 
    
    private View rootView;
    private ImageButton backBtn;
    private TextView tvTitle;
    private LinearLayout bodyView; 
    private int fieldID = 4;
    private int type = 0;
    private int winWidth = 0;
    private ImageView loadingView;
    private RelativeLayout root = null;
    private Animation anim;
    /**
     * A value of 1 puts a "全部" row with cityID 0 ahead of the fetched cities.
     */
    private int hasAll= 0;
    /**
     * getData sets this on the worker thread, and onPostExecute reads it afterwards on the UI
     * thread.
     */
    private boolean isFailed = false;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The inflated layout is wrapped in a RelativeLayout so showLoadingDialog can later layer
        // the spinner on top of it.
        root = new RelativeLayout(this);
    	RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
    			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	
        rootView = LayoutInflater.from(this).inflate(R.layout.webgroup, null);
        root.addView(rootView, lpRoot);
        setContentView(root);
        
        Display dis = getWindowManager().getDefaultDisplay();
        // winWidth is read before initMainView because the spinner's position is derived from it.
        winWidth = dis.getWidth();
        
        type = getIntent().getIntExtra("type", 0);
        fieldID = getIntent().getIntExtra("cityID", 4);
        
        hasAll = getIntent().getIntExtra("hasAll",0);
        
        // This has to run before the branches below, which add their lists to bodyView and may
        // call showLoadingDialog, which needs loadingView and anim.
        initMainView();
        if (type == 0) {
        	
        	// With no connection only the toast appears; the body stays empty and nothing retries
        	// the request.
        	if (!WebTools.isNetworkConnected(this)) {
        		Toast.makeText(this, "抱歉，网络连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
            } else {
		    	LoadMainTask asynTask = new LoadMainTask();
		    	showLoadingDialog();
		    	// doInBackground ignores this argument.
		    	asynTask.execute("");
            }
        } else if (type == 1) {
        	// Types 1 and 2 need no network, so their list is built and attached at once. Any
        	// other type leaves the body empty.
        	mListItem = getPriceData();
        	ListView listView = new ListView(this);
        	MyAdapter adapter = new MyAdapter(this); 
        	listView.setAdapter(adapter);
        	listView.setVerticalFadingEdgeEnabled(false);
        	listView.setOnItemClickListener(itemListener);
        	bodyView.addView(listView);
        } else if (type == 2) {
        	mListItem = getRoomData();
        	ListView listView = new ListView(this);
        	MyAdapter adapter = new MyAdapter(this); 
        	listView.setAdapter(adapter);
        	listView.setVerticalFadingEdgeEnabled(false);
        	listView.setOnItemClickListener(itemListener);
        	bodyView.addView(listView);
        }
	}
    
    private void initMainView() {
    	bodyView = (LinearLayout)rootView.findViewById(R.id.webBody);
    	backBtn = (ImageButton)rootView.findViewById(R.id.backBtn);
    	tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
    	
    	backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
    	String strTitle = getIntent().getStringExtra("title");
    	if (strTitle == null) strTitle = "城市";
    	// Long titles are cut to 12 characters plus "...", so a 15-character title is shown as its
    	// first 12 characters followed by the dots.
    	if (strTitle.length()>12)
    		strTitle = strTitle.substring(0,12)+"...";
    	tvTitle.setText(strTitle);
    	
    	loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top margin scales with screen width. On a 480-pixel-wide screen it is 480*220/320 =
		// 330. The multiplication happens before the division, so nothing is truncated early.
		lpLoading.topMargin = winWidth * 220/320;
		loadingView.setLayoutParams(lpLoading);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// The spinner turns until removeLoadingDialog clears it.
		anim.setRepeatCount(Animation.INFINITE);
    }
    
    public List<Map<String, Object>> getData() {
    	// This blocking HTTP call runs on LoadMainTask's worker thread, not on the UI thread.
    	String jsonStr = WebTools.getDataByHttpClient("http://api2.listing.example:82/getCitySetting?ID="+fieldID);
    	
    	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    	
    	if (hasAll==1) {
	    	Map<String, Object> item = new HashMap<String, Object>();
			item.put("listTitle", "全部");
			item.put("isSelected", false);
			item.put("cityID", 0);
			data.add(item);
    	}
    	
    	try {
    		// Any network or parse failure, including a null response, lands in the catch, so the
    		// list holds only the optional "全部" entry or nothing at all, and LoadMainTask says the
    		// request failed.
    		JSONArray cityList = new JSONObject(jsonStr).getJSONArray("citySetting");
            int num = cityList.length();
            
            // Each element needs "title" and "fieldid". If one is missing, the exception stops the
            // loop partway, the rows already added stay in the list, and isFailed is still set.
            for (int i=0; i<num; i++) {
            	JSONObject temp = cityList.getJSONObject(i);
            	Map<String, Object> item = new HashMap<String, Object>();
            	item.put("listTitle", temp.getString("title"));
            	item.put("isSelected", false);
            	item.put("cityID", temp.getInt("fieldid"));
            	data.add(item);
            }
    		
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		MobclickAgent.reportError(this, e.getMessage());
    		isFailed = true;
    	}
    	
    	return data;
    }
    
    /**
     * The list has 22 rows. "全部" is preselected with roomType 0. Rows for roomType 1 to 20 follow,
     * where 1 shows "单间" and, for example, 3 shows "3房". The last row is "更多" with roomType 21.
     */
    private List<Map<String, Object>> getRoomData() {
    	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    	
    	Map<String, Object> item = new HashMap<String, Object>();
		item.put("listTitle", "全部");
		item.put("isSelected", true);
		item.put("roomType", 0);
		data.add(item);
		
		// The loop index is both the label number and the roomType, so the two stay in step.
		for (int i=1; i<=20; i++) {
			Map<String, Object> item1 = new HashMap<String, Object>();
			if (i==1)
				item1.put("listTitle", "单间");
			else
				item1.put("listTitle", i+"房");
			item1.put("isSelected", false);
			item1.put("roomType", i);
			data.add(item1);
		}
		
		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("listTitle", "更多");
		item1.put("isSelected", false);
		item1.put("roomType", 21);
		data.add(item1);
    	
    	return data;
    }
    
    
    /**
     * The list has eight rows with "全部" (tprice 0) preselected. Each row's tprice is the value
     * returned when that row is tapped.
     */
    private List<Map<String, Object>> getPriceData() {
    	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    	
    	Map<String, Object> item = new HashMap<String, Object>();
		item.put("listTitle", "全部");
		item.put("isSelected", true);
		item.put("tprice", 0);
		data.add(item);
		
		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("listTitle", "5000以内");
		item1.put("isSelected", false);
		item1.put("tprice", 5000);
		data.add(item1);
		
		Map<String, Object> item2 = new HashMap<String, Object>();
		item2.put("listTitle", "10000以内");
		item2.put("isSelected", false);
		item2.put("tprice", 10000);
		data.add(item2);
		
		Map<String, Object> item3 = new HashMap<String, Object>();
		item3.put("listTitle", "15000以内");
		item3.put("isSelected", false);
		item3.put("tprice", 15000);
		data.add(item3);
		
		Map<String, Object> item4 = new HashMap<String, Object>();
		item4.put("listTitle", "20000以内");
		item4.put("isSelected", false);
		item4.put("tprice", 20000);
		data.add(item4);
		
		Map<String, Object> item5 = new HashMap<String, Object>();
		item5.put("listTitle", "30000以内");
		item5.put("isSelected", false);
		item5.put("tprice", 30000);
		data.add(item5);
		
		Map<String, Object> item6 = new HashMap<String, Object>();
		item6.put("listTitle", "50000以内");
		item6.put("isSelected", false);
		item6.put("tprice", 50000);
		data.add(item6);
		
		Map<String, Object> item7 = new HashMap<String, Object>();
		item7.put("listTitle", "50000以上");
		item7.put("isSelected", false);
		item7.put("tprice", 3000000);
		data.add(item7);
    	
    	return data;
    }
    
    /**
     * doInBackground only assigns mListItem. onPostExecute runs on the UI thread and is the only
     * part that touches views.
     */
    private class LoadMainTask extends AsyncTask<Object, Object, String> {

		public LoadMainTask() {
		}

		@Override
		protected String doInBackground(Object... params) {
			mListItem = getData();
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			// The list is attached even when the fetch failed, so a "全部" row added by hasAll can
			// still be picked.
			ListView listView = new ListView(FieldSelectActivity.this);
			MyAdapter adapter = new MyAdapter(FieldSelectActivity.this); 
	    	listView.setAdapter(adapter);
	    	listView.setVerticalFadingEdgeEnabled(false);
	    	listView.setOnItemClickListener(itemListener);
	    	bodyView.addView(listView);
			
			// This pairs with the showLoadingDialog call in onCreate, which always runs before
			// this task starts.
			removeLoadingDialog();
			if (isFailed) {
				Toast.makeText(FieldSelectActivity.this, "抱歉，网络连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    private void showLoadingDialog() {
		// Adding loadingView while it still has a parent would throw, so every show needs a
		// matching removeLoadingDialog first.
		root.addView(loadingView);
		loadingView.setVisibility(ImageView.VISIBLE);
		loadingView.startAnimation(anim);
		loadingView.invalidate();
		root.invalidate();
	}
	
	private void removeLoadingDialog() {
		loadingView.clearAnimation();
		loadingView.setVisibility(ImageView.GONE);
		loadingView.invalidate();
		// Taking the view out of root lets showLoadingDialog add it again later without the parent
		// error.
		root.removeView(loadingView);
		root.invalidate();
		
	}
    
    /**
     * The tap position indexes mListItem directly, which matches the adapter's row order. The
     * result always carries "fieldName", plus one value extra chosen by type, and is returned with
     * result code 100.
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageView flagView = (ImageView)view.findViewById(R.id.selectFlag);
			flagView.setVisibility(View.VISIBLE);
			Intent intent = new Intent();
			if (type==0) {
				// The maps store boxed ints, so the value is cast to Integer before it goes into
				// the intent.
				int cityId = (Integer)mListItem.get(position).get("cityID");
				intent.putExtra("fieldID", cityId);
			} else if (type==1) {
				intent.putExtra("tprice", (Integer)mListItem.get(position).get("tprice"));
			} else if (type==2) {
				intent.putExtra("roomType", (Integer)mListItem.get(position).get("roomType"));
			} 
			
			String fieldName = (String)mListItem.get(position).get("listTitle");
			intent.putExtra("fieldName", fieldName);
			FieldSelectActivity.this.setResult(100, intent);
			FieldSelectActivity.this.finish();
		}
	};
    
    /**
     * The adapter reads mListItem each time it is called, so it shows whatever list the activity
     * assigned before the ListView was attached.
     */
    public class MyAdapter extends BaseAdapter  
    {  
 
       private LayoutInflater mInflater;  
   
       public MyAdapter(Context context)  
       {  
           this.mInflater = LayoutInflater.from(context);  
       }  
   
       @Override 
       public int getCount() { 
           // An empty list gives zero rows, so a failed fetch with hasAll 0 shows a blank body.
           return mListItem.size(); 
       } 

       @Override 
       public Object getItem(int position) { 
           return null; 
       } 
    
       @Override 
       public long getItemId(int position) { 
           return 0; 
       } 

       @Override 
       public View getView(final int position, View convertView, ViewGroup parent) { 
           
           ViewHolder holder = null; 
           // Recycled rows keep their ViewHolder in the view tag, which avoids repeating the
           // findViewById lookups on every scroll.
           if (convertView == null) { 
               holder=new ViewHolder(); 
               
               convertView = mInflater.inflate(R.layout.my_simple_list_item, null);
                                                            
               holder.title = (TextView)convertView.findViewById(R.id.tvTitle);
               holder.selectedFlag = (ImageView)convertView.findViewById(R.id.selectFlag);
               convertView.setTag(holder); 
           }else { 
        	   
               holder = (ViewHolder)convertView.getTag(); 
           }  
           holder.title.setText((String)(mListItem.get(position)).get("listTitle")); 
           boolean isSelected = (Boolean)(mListItem.get(position)).get("isSelected");
           // INVISIBLE, unlike GONE, keeps the flag's space, so titles line up whether or not a
           // row is marked.
           holder.selectedFlag.setVisibility(isSelected?View.VISIBLE:View.INVISIBLE);
           return convertView; 
       } 
       
    }  
          
    public final class ViewHolder{ 
       
       public TextView title; 
       public ImageView selectedFlag; 
    } 
    
	@Override
    public void onResume() {
    	super.onResume();
    	// The agent is told when the activity resumes here and when it pauses below, so its calls
    	// stay paired.
    	MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
}
