/*
 * Adds ad data and a page-change callback to GalleryBigView: both ways of changing page report the
 * new index to the callback, which PageControlView uses to move its dots. A tap opens
 * WebGroupActivity with the current page's url and title.
 */
package com.dralaren.estate.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

/**
 * The ad carousel: a GalleryBigView whose pages are ads; a page change moves the page dots and a
 * tap opens the ad's web page.
 */
public class ScrollViewGroup extends GalleryBigView {

	private String[] urls;
	private String[] titles;
	private BookScrollViewGroup.ScrollToScreenCallback scrollToScreenCallback;

	public ScrollViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Page i links to urls[start + i].
	 */
	public void setToUrls(String[] urls, int start, int count) {
		this.urls = new String[count];
		// Copies count entries, so later changes to the caller's array don't reach the pager; a
		// start plus count beyond the array throws.
		System.arraycopy(urls, start, this.urls, 0, count);
	}

	public void setToTitles(String[] titles, int start, int count) {
		this.titles = new String[count];
		System.arraycopy(titles, start, this.titles, 0, count);
	}

	public void setScrollToScreenCallback(BookScrollViewGroup.ScrollToScreenCallback cb) {
		scrollToScreenCallback = cb;
	}

	@Override
	public void scrollToScreen(int whichScreen) {
		super.scrollToScreen(whichScreen);
		if (scrollToScreenCallback != null) {
			scrollToScreenCallback.callback(currentScreenIndex);
		}
	}

	public void initToScroll(int whichScreen) {
		// No root layout is passed; the callback then gets the new index at once.
		initToScroll(whichScreen, null);
		if (scrollToScreenCallback != null) {
			scrollToScreenCallback.callback(currentScreenIndex);
		}
	}

	@Override
	protected void onTap() {
		Intent intent = new Intent(getContext(), WebGroupActivity.class);
		// Both urls and titles must be set with at least as many entries as pages before a tap.
		intent.putExtra("url", urls[currentScreenIndex]);
		intent.putExtra("title", titles[currentScreenIndex]);
		getContext().startActivity(intent);
	}
}
