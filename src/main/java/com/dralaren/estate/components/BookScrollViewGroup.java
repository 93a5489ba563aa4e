/*
 * A horizontal pager that lays each child out one page-width apart and moves between them by
 * scrolling its own content. Touch events go to a GestureDetector: drags move the content
 * directly, flings choose the neighbouring page, and a release without a fling snaps to the
 * nearest page. Page changes go through scrollToScreen, which starts a Scroller animation that
 * computeScroll applies frame by frame, asks the application object for the page's web view,
 * notifies the callback and blocks further page changes until a background task finishes. A tap
 * shows or hides a title bar added to the root layout, with two flags and delayed messages spacing
 * out the toggles.
 */
package com.dralaren.estate.components;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.dralaren.estate.R;
import com.dralaren.estate.utils.MyApplication;

public class BookScrollViewGroup extends ViewGroup{
	
	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Set by onFling when it starts a page change, so the ACTION_UP that follows does not also
	 * snap; every ACTION_UP clears it.
	 */
	private boolean fling;
	
	private View topView;
	/**
	 * Alternates between 1 and 0 on each accepted onScroll call, and only calls made while it is 1
	 * move the content.
	 */
	private int isOdd = 1;
	private RelativeLayout.LayoutParams lpTop;
	private TextView title;
	private ImageButton backBtn;
	
	private Context ctxOfActivity;
	
	private MyApplication myApp;
	
	private RelativeLayout root;
	
	/**
	 * These two force the bar to alternate: showTopBar runs only while disableTopBar is false and
	 * removeTopBar only while enableTopBar is false. Each call sets both, and its delayed message
	 * clears the one that lets the opposite call run one second later.
	 */
	private boolean enableTopBar;
	private boolean disableTopBar;
	
	private int currentScreenIndex;
	
	private ScrollToScreenCallback scrollToScreenCallback;
	
	/**
	 * While false, scrollToScreen returns at once, so flings and snaps are ignored until
	 * LoadMainTask finishes.
	 */
	private boolean flipPage = true;
	
	public BookScrollViewGroup(Context context) {
	    super(context);
	    ctxOfActivity = context;
	    // The context must be an Activity whose application is a MyApplication, or these casts
	    // throw ClassCastException.
	    myApp = ((MyApplication)((Activity)ctxOfActivity).getApplication());
	    initView(context);
	}

	public BookScrollViewGroup(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    ctxOfActivity = context;
	    myApp = ((MyApplication)((Activity)ctxOfActivity).getApplication());
	    initView(context);
	}
	
	public BookScrollViewGroup(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    ctxOfActivity = context;
	    myApp = ((MyApplication)((Activity)ctxOfActivity).getApplication());
	    initView(context);
	}
	
	/**
	 * Only this constructor sets root, which scrolling and the top bar both invalidate or add to;
	 * the others leave it null, and then no top bar is shown.
	 */
	public BookScrollViewGroup(Context context, RelativeLayout rootLayout)
	{
		super(context);
		ctxOfActivity = context;
		myApp = ((MyApplication)((Activity)ctxOfActivity).getApplication());
		root = rootLayout;
		enableTopBar = false;
		disableTopBar = false;
		initView(context);
	}
	
	public void setScrollToScreenCallback(ScrollToScreenCallback cb)
	{
		scrollToScreenCallback = cb;
	}

	private void initView(final Context context)
	{
		topView = LayoutInflater.from(context).inflate(R.layout.gallery_upbar, null);		
		title = (TextView)topView.findViewById(R.id.tvTitle);
		backBtn = (ImageButton)topView.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((Activity)context).finish();
			}
		});
		
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		// Bar height scales with screen height: 50/533 of it, so 800 px gives 75 px. On displays
		// at least 600 px wide it is 32/480 instead, so 800 px gives 53 px.
		lpTop = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, display.getHeight()*50/533);
		if(display.getWidth() >= 600 )
			lpTop.height =display.getHeight()*32/480;
	    lpTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    
	    enableTopBar = false;
	    disableTopBar = false;
	    
	    scroller = new Scroller(context);
	    
	    gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener()
	    {
	        @Override
	        public boolean onDown(MotionEvent e)
	        {
	            return false;
	        }

	        @Override
	        public boolean onSingleTapUp(MotionEvent e)
	        {
	        	// a tap toggles the top bar
	        	if(topView.isShown())
	        		removeTopBar();
	        	else
	        		showTopBar();
	        	return false;
	        }

	        @Override
	        public void onShowPress(MotionEvent e)
	        {
	           
	        }

	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	        {
	        	// Mostly vertical drags, and any with a vertical step over 20 px, are swallowed
	        	// without moving the pages.
	        	if(Math.abs(distanceY)>Math.abs(distanceX)  ){
	                return true;
	            }
				if ((Math.abs(distanceY) > 20) ) {
					return true;
				}
				// distanceX is the previous x minus the current x, so a positive value means the
				// finger moved left and the content scrolls right. That is allowed only before the
				// last page, and scrolling back only while the offset is above zero.
				if((distanceX > 0&& currentScreenIndex<getChildCount() -1 )||(distanceX<0 && getScrollX()>0)){
					if(isOdd == 1)
						scrollBy((int)distanceX, 0);
					isOdd = 1-isOdd;
				}	            
	            return true;
	        }

	        @Override
	        public void onLongPress(final MotionEvent e)
	        {
	                                        
	        }

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY)
	        {
	        	// A positive velocityX goes to the previous page and a negative one to the next.
	        	// Slow, vertical or end-of-range flings change nothing and leave the release to
	        	// snap.
	        	if(Math.abs(velocityY)>Math.abs(velocityX) ){
	                return true;
	            }
				if (Math.abs(velocityX) >ViewConfiguration.get(context).getScaledMinimumFlingVelocity()) {					
					if(velocityX>0&&currentScreenIndex>0){
					    fling = true;
						scrollToScreen(currentScreenIndex-1);
					}
					else if(velocityX<0&&currentScreenIndex<getChildCount()-1){
					    fling = true;
						scrollToScreen(currentScreenIndex+1);						
					}
				}	           	            			
	            return true;
	        }
	    });
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Child i spans x from i*width to (i+1)*width, so offset i*width shows page i; with width
		// 480 the third child starts at 960.
		int childLeft = 0;
		final int childCount = getChildCount();
		int pageWidth = getWidth();
		int pageHeight = getHeight();
	
		for (int i = 0; i < childCount; ++i) {
			final View childView = this.getChildAt(i);
			childView.setVisibility(View.VISIBLE);
			childView.measure(r-l, b-t);
			childView.layout(childLeft+i*pageWidth, 0, childLeft + pageWidth+i*pageWidth, pageHeight);
		}
	}

	@Override
	public void computeScroll()
	{
		// Called on each draw. While the Scroller is animating, it applies the next offset and
		// requests another frame.
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
			if( root != null )
				root.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Fed first, so a fling detected on ACTION_UP has already set fling before the switch
		// reads it.
		gestureDetector.onTouchEvent(event);
		boolean consumed;
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				// A move is consumed only while the offset lies more than 10 px inside the current
				// page's span or the previous one's. With width 480 on page 1, that is offsets 491
				// to 949 or 11 to 469.
				boolean XPositive = ((getScrollX() > currentScreenIndex*getWidth() + 10)&&(getScrollX() < (currentScreenIndex + 1)*getWidth() - 10));
				boolean XNegative = ((getScrollX() > (currentScreenIndex-1)*getWidth() + 10)&&(getScrollX() < currentScreenIndex*getWidth() - 10));
				if ((XPositive) || (XNegative))
				{
					consumed = true;
				}
				else
				{
					consumed = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			{
				if ( !fling){
					snapToDestination();
				}
				fling= false;
				consumed = false;
				break;
			}
			default:
				consumed = false;
		}
		return consumed;
	}

	public void scrollToScreen(int whichScreen)
	{
		if( !flipPage )
			return;
		if ((this.getFocusedChild() != null) && (whichScreen != currentScreenIndex) && (this.getFocusedChild() == this.getChildAt(currentScreenIndex)))
		{
			this.getFocusedChild().clearFocus();
		}
		// Duration is twice the distance in milliseconds: from offset 100 to page 1 at width 480,
		// delta is 380 and the move takes 760 ms.
		final int delta = (whichScreen * getWidth() - getScrollX());
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		
		if( topView.isShown() )
			removeTopBar();
		
		if( currentScreenIndex == whichScreen )
		{
			;
		}else
		{
			myApp.getWebViewByIndex(whichScreen);
		}		
		invalidate();
		if( root != null )
			root.invalidate();
		
		// The lock is taken only for moves to an adjacent page; longer jumps and snaps back to the
		// same page leave flipPage set.
		if( currentScreenIndex != whichScreen && Math.abs(currentScreenIndex - whichScreen )<=1 )
		{
			LoadMainTask asynTask = new LoadMainTask(whichScreen);
			flipPage = false;
			asynTask.execute("");
		}		
		// Set before the animation ends, so the callback receives the target page.
		currentScreenIndex = whichScreen;
		if( scrollToScreenCallback!=null )
			scrollToScreenCallback.callback( currentScreenIndex );
	}
	
	/**
	 * The background step returns at once. The task's effect is onPostExecute, which runs on the
	 * UI thread, sets flipPage back to true and redraws root.
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, String>
	{
		int page;
		public LoadMainTask(int page_)
		{
			page = page_;
		}
		
		
		@Override
		protected String doInBackground(Object... params) {
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			flipPage = true;
			if( root != null )
				root.invalidate();
			Message message = mHandler.obtainMessage(200);
			mHandler.sendMessage(message);
		}
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 200:
					break;
			}
		}
	};
	
	/**
	 * Moves to a page with a one-millisecond Scroller run, skipping the flipPage check, the lock,
	 * the bar and the callback. Before the first layout getWidth() is zero, so delta is minus the
	 * current offset and the content goes to x 0.
	 */
	public void initToScroll(int whichScreen)
	{
		final int delta = (whichScreen * getWidth() - getScrollX());
		scroller.startScroll(getScrollX(), 0, delta, 0, 1); 	
		currentScreenIndex = whichScreen;
		myApp.getWebViewByIndex(whichScreen);
		invalidate();
		if( root != null )
			root.invalidate();
	}
	
	public void setTitleAndButton(String btnStr, String title)
	{
		this.title.setText(title);
	}
	
	private void showTopBar()
	{
		// root is null except when the RelativeLayout constructor was used, and then nothing
		// happens.
		if( !disableTopBar && root != null )
		{
			root.addView(topView, lpTop);
			Animation topFlowDown;
		    topFlowDown = AnimationUtils.loadAnimation(ctxOfActivity, R.anim.push_up_in);
		    topView.startAnimation(topFlowDown);
		    enableTopBar = true;
		    
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					Message message = handler.obtainMessage(100);
  				    handler.sendMessage(message);
				}
			};
			handler.postDelayed(r, 1000);
			disableTopBar = true;
		}
		
	}
	
	private void removeTopBar()
	{	
		if( !enableTopBar )
		{
		    Animation topFlowUp;
			topFlowUp = AnimationUtils.loadAnimation(ctxOfActivity, R.anim.push_up_out);
			topView.startAnimation(topFlowUp);
			// Both callers first check topView.isShown(), which holds only after showTopBar has
			// added the bar to root, so root is not null here.
			root.removeView(topView);
			disableTopBar = true;
			
			Runnable r = new Runnable()
			{
				public void run()
				{
					Message message = handler.obtainMessage(200);
 				    handler.sendMessage(message);
				}
			};
			handler.postDelayed(r, 1000);
			enableTopBar = true;
		}
		
	}
	
	/**
	 * Bound to the looper of the thread that constructs this view, so the guard resets run on that
	 * thread.
	 */
	private Handler handler = new Handler()
	 {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 100:
					enableTopBar = false;
					break;
				case 200:
					disableTopBar = false;
					break;
			}
		}
	  };
	
	
	private void snapToDestination()
	{
		final int screenWidth = getWidth();
	        // Rounds to the nearest page: at width 480, offset 700 gives (700+240)/480 = 1 and
	        // offset 730 gives 2.
	        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;	
		scrollToScreen(whichScreen);
	}
	
	/**
	 * Receives the target index each time scrollToScreen gets past its flipPage check, even when
	 * the target is the current page.
	 */
	interface ScrollToScreenCallback
	{
		public void callback(int currentScreenIndex);
	}
}
