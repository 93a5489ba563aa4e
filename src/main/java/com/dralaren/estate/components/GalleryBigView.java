/*
 * Pages through its children sideways: each child is one page wide, and the view scrolls its own
 * content so the page at currentScreenIndex shows. Touches go to a GestureDetector, where a drag
 * moves the content with the finger, a fast horizontal fling moves one page, and a lift that was
 * no fling snaps to the nearest page. Page changes animate through a Scroller that computeScroll
 * steps each frame. Subclasses hook onTap and scrollToScreen.
 */
package com.dralaren.estate.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Horizontal pager like BookScrollViewGroup, without web views or top bar: child i fills the view
 * and sits at x = i * width.
 */
public class GalleryBigView extends ViewGroup {

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Set when onFling started a page change in the current gesture, so the ACTION_UP that follows
	 * doesn't snap over it; cleared on every ACTION_UP.
	 */
	private boolean fling;

	/**
	 * Page shown or being scrolled to; it is set when a scroll starts, not when it ends.
	 */
	protected int currentScreenIndex;

	public GalleryBigView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(final Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A mostly vertical drag is ignored but still consumed.
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					return true;
				}
				// distanceX > 0 means the finger moved left, toward later pages, allowed until the
				// last index; a move back is allowed while scrollX is above 0.
				if ((distanceX > 0 && currentScreenIndex < getChildCount() - 1) || (distanceX < 0 && getScrollX() > 0)) {
					scrollBy((int) distanceX, 0);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					return true;
				}
				// Below the system's minimum fling speed nothing moves here and the ACTION_UP
				// snaps instead.
				if (Math.abs(velocityX) > ViewConfiguration.get(context).getScaledMinimumFlingVelocity()) {
					// Positive velocityX is a swipe to the right, which goes back one page.
					if (velocityX > 0 && currentScreenIndex > 0) {
						fling = true;
						scrollToScreen(currentScreenIndex - 1);
					} else if (velocityX < 0 && currentScreenIndex < getChildCount() - 1) {
						fling = true;
						scrollToScreen(currentScreenIndex + 1);
					}
				}
				return true;
			}
		});
	}

	/**
	 * A tap on a page; the plain pager does nothing with it.
	 */
	protected void onTap() {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = getWidth();
		int pageHeight = getHeight();
		for (int i = 0; i < getChildCount(); ++i) {
			View childView = getChildAt(i);
			// Children are measured here, in onLayout, at exactly one page each.
			childView.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
			// Page i spans x from i * width to (i + 1) * width; with width 480, page 2 starts at
			// 960.
			childView.layout(i * pageWidth, 0, (i + 1) * pageWidth, pageHeight);
		}
	}

	@Override
	public void computeScroll() {
		// true while the animation runs; each frame scrolls to the Scroller's x and asks for
		// another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always true so the view keeps getting the rest of the gesture.
		gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!fling) {
				snapToDestination();
			}
			fling = false;
		}
		return true;
	}

	public void scrollToScreen(int whichScreen) {
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so a 480-pixel move takes 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		currentScreenIndex = whichScreen;
		invalidate();
	}

	/**
	 * Jumps to the page without a visible animation.
	 */
	public void initToScroll(int whichScreen, RelativeLayout rootLayout) {
		int delta = whichScreen * getWidth() - getScrollX();
		// A 1 ms duration lands the jump on the next frame.
		scroller.startScroll(getScrollX(), 0, delta, 0, 1);
		currentScreenIndex = whichScreen;
		invalidate();
		if (rootLayout != null) {
			rootLayout.invalidate();
		}
	}

	private void snapToDestination() {
		int screenWidth = getWidth();
		// Before layout the width is 0 and the division below would fail, so nothing happens then.
		if (screenWidth > 0) {
			// Rounds to the nearest page: with width 480, scrollX 700 gives (700 + 240) / 480 = 1
			// and scrollX 730 gives 2.
			scrollToScreen((getScrollX() + screenWidth / 2) / screenWidth);
		}
	}
}
