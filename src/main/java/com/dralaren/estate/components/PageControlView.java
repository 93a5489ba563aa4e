/*
 * Draws one dot per page and rebuilds them all whenever the page changes; as a
 * BookScrollViewGroup.ScrollToScreenCallback it gets each new page index. setCount must come
 * before the first rebuild, or no dots are drawn.
 */
package com.dralaren.estate.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralaren.estate.R;

/**
 * The page dots under an ad carousel: one dot a page, the current one focused.
 */
public class PageControlView extends LinearLayout implements BookScrollViewGroup.ScrollToScreenCallback {

	private int count;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void generatePageControl(int currentIndex) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			// An index outside 0 to count - 1 leaves every dot unfocused.
			dot.setImageResource(i == currentIndex ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
			addView(dot);
		}
	}

	@Override
	public void callback(int currentScreenIndex) {
		generatePageControl(currentScreenIndex);
	}
}
