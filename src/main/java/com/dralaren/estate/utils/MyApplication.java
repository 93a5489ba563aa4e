/*
 * Holds process-wide state that activities share through the Application object: window size,
 * city, URL root, a room list, cached loading-animation frames and a reusable set of WebViews.
 * Loading frames are decoded lazily and kept until clearLoadingFrames recycles them. getWebViews
 * must run before getWebViewByIndex, since the latter reads the views and URLs it stores.
 */
package com.dralaren.estate.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.webkit.WebView;

import com.dralaren.estate.R;
import com.dralaren.estate.components.ProgressDialogType;
import com.dralaren.estate.see360.Room;

import java.util.List;

public class MyApplication extends Application {

	private int winWidth=0;
	private int winHeight=0;
	/**
	 * Null until the first getLoudingFrames call, and again after clearLoadingFrames.
	 */
	private BitmapDrawable[] loadingImages=null;
	private List<Room> roomList=null;
	private String urlRoot;
	private int cityId;
	private String cityName;
	
	private WebView[] wViews;
	private String[] webUrls;
	
	public int getWinWidth(){
		return winWidth;
	}
	
	public void setWinWidth(int width){
		this.winWidth=width;
	}
	
	public int getWinHeight(){
		return winHeight;
	}
	
	public void setWinHeight(int height){
		this.winHeight=height;
	}
	
	/**
	 * Frames are decoded only while the cache is empty, so flag matters only then. SMARTTYPE
	 * gives 8 load_img frames; anything else gives 12 circle frames. Later calls return the cached
	 * set whatever flag is passed, until clearLoadingFrames.
	 */
	public BitmapDrawable[] getLoudingFrames(int flag){
		if(this.loadingImages==null||this.loadingImages.length<=0){
			Integer[] ids=null;
			if(flag==ProgressDialogType.SMARTTYPE){
				ids=new Integer[]{R.drawable.load_img1,R.drawable.load_img2,
					R.drawable.load_img3,R.drawable.load_img4,R.drawable.load_img5,
					R.drawable.load_img6,R.drawable.load_img7,R.drawable.load_img8};
			}
			else{
				ids=new Integer[]{R.drawable.circle_img1,R.drawable.circle_img2,
						R.drawable.circle_img3,R.drawable.circle_img4,R.drawable.circle_img5,
						R.drawable.circle_img6,R.drawable.circle_img7,R.drawable.circle_img8,
						R.drawable.circle_img9,R.drawable.circle_img10,R.drawable.circle_img11,
						R.drawable.circle_img12};
			}
			
	        
	        this.loadingImages=new BitmapDrawable[ids.length];
	        for(int i=0;i<ids.length;i++){
	        	// Each resource is decoded once here and reused for every later call until the
	        	// cache is cleared.
	        	Bitmap tempBMP=BitmapFactory.decodeResource(this.getResources(), ids[i]);
	        	this.loadingImages[i]=new BitmapDrawable(tempBMP);
	        }		
		}
		return loadingImages;
	}
	
	public void clearLoadingFrames(){
		if(loadingImages!=null&&loadingImages.length>0){
			for(int i=0;i<loadingImages.length;i++){
				// Recycling frees the bitmap memory, so arrays returned earlier become unusable;
				// call this only when no view still draws them.
				loadingImages[i].getBitmap().recycle();
				loadingImages[i]=null;
			}
			loadingImages=null;
		}
	}
	
	public void setRoomList(List<Room> roomList){
		this.roomList=roomList;
	}
	
	public List<Room> getRoomList(){
		return roomList;
	}
	
	public void clearRoomList(){
		if(roomList!=null){
			// Clears the stored list object itself, so a list obtained earlier from getRoomList is
			// emptied too.
			roomList.clear();
			roomList=null;
		}
	}
	
	public String getUrlRoot() {
		return urlRoot;
	}

	public void setUrlRoot(String urlRoot) {
		this.urlRoot = urlRoot;
	}
	
	public WebView[] getWebViews(Context ctx,String[] urls){
		// The URLs are replaced on every call, but views are created only while none are cached,
		// so the array length is fixed by the first call's URL count; e.g. 3 URLs, then 5, still
		// returns 3 views.
		this.webUrls=urls;
		int N=webUrls.length;
		if(this.wViews==null||this.wViews.length<=0){
			this.wViews=new WebView[N];
			for(int i=0;i<this.wViews.length;i++){			
				this.wViews[i]=new WebView(ctx);			
			}
		}		
		return this.wViews;
	}
	
	public WebView getWebViewByIndex(int index){
		// Every cached view gets loadUrl(null) first; then only the view at index loads its URL
		// from webUrls.
		for(int i=0;i<this.wViews.length;i++){
			this.wViews[i].loadUrl(null);
		}
		
		String path=webUrls[index];
		this.wViews[index].loadUrl(path);
		Log.i("Path", path);
		
		return this.wViews[index];
	}
	
	public void clearWebViews(){
		if(wViews!=null&&wViews.length>0){
			for(int i=0;i<wViews.length;i++){
				if(wViews[i]!=null){
					// Each view's cache is cleared and its reference dropped; the next getWebViews
					// call creates new views with the context it is given.
					wViews[i].clearCache(true);
					wViews[i]=null;
				}
			}
			wViews=null;
		}
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	
	
}
