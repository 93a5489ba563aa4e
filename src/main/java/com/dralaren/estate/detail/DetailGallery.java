/*
 * Shows a full-screen pager of images with a thumbnail strip below it, for the image URLs passed
 * in the intent's imgUrls extra. Each URL gets a WebImageView in GalleryBigView that starts with
 * the ".thumb.jpg" variant of the URL. The full image is set and loaded only when that screen is
 * shown, through initScreen for index 0 and scrollToScreen when a thumbnail is tapped.
 * ButtonAdapter fills the thumbnail strip from the same array, so strip positions and pager
 * indexes match.
 */
package com.dralaren.estate.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.github.droidfu.widgets.WebImageView;
import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.components.GalleryBigView;

public class DetailGallery extends Activity {

	private RelativeLayout root;
	private WebImageView[] contentViews;
	private String[] imgUrls;
	private GalleryBigView bigView;
	private Gallery gallery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 初始化gallery布局
		root = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		View entryView = LayoutInflater.from(this).inflate(
				R.layout.detail_gallery, null);

		// The inflated layout is aligned to the bottom of the root RelativeLayout, which fills the
		// window.
		root.addView(entryView, lpView);
		setContentView(root, lpRoot);

		imgUrls = this.getIntent().getStringArrayExtra("imgUrls");

		gallery = (Gallery) entryView.findViewById(R.id.gg);
		bigView = (GalleryBigView) entryView.findViewById(R.id.bb);

		ButtonAdapter buttonadapter = new ButtonAdapter(this);
		gallery.setAdapter(buttonadapter);
		// 设置GALLERY 的事件
		gallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				scrollToScreen(pos);
			}
		});

		// imgUrls comes straight from the intent. initScreen later reads index 0, so at least one
		// URL is needed.
		int num = imgUrls.length;
		contentViews = new WebImageView[num];

		for (int i = 0; i < num; i++) {
			contentViews[i] = new WebImageView(this, imgUrls[i] + ".thumb.jpg",
					true, 480, 600);

			contentViews[i].setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches on each image are passed to bigView. Returning false leaves the
					// event unconsumed, so normal dispatch continues.
					bigView.onTouchEvent(event);
					return false;
				}
			});

			bigView.addView(contentViews[i]);
		}

		initScreen();
	}

	/**
	 * scroll to the specific screen<br/>
	 * 滚动到制定的视图 whichScreen 滚动到指定的屏幕
	 * 
	 */
	public void scrollToScreen(final int whichScreen) {
		// Moves the pager, then swaps that screen from its thumbnail to the full image URL and
		// starts loading it. whichScreen has to be a valid index into both arrays.
		bigView.scrollToScreen(whichScreen);

		contentViews[whichScreen].setImageUrl(imgUrls[whichScreen]);
		contentViews[whichScreen].loadImage();
	}

	/**
	 * initToScroll the specific screen<br/>
	 * 第一次初始gallery 滑动到所在的位置
	 * 
	 */
	public void initScreen() {
		// The first screen is positioned and given its full-size image when the activity opens,
		// since only thumbnails are set in onCreate.
		bigView.initToScroll(0, root);

		contentViews[0].setImageUrl(imgUrls[0]);
		contentViews[0].loadImage();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class Holder {
		WebImageView img;
	}

	// gallery适配器BaseAdapter
	public class ButtonAdapter extends BaseAdapter {
		private Context mContext;
		LayoutInflater inflater;
		Holder holder;

		int mGalleryItemBackground;

		public ButtonAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {

			return imgUrls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A reused row keeps its Holder in the view tag, and each call points its image at the
		 * thumbnail for that position and loads it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			inflater = LayoutInflater.from(mContext);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.toolbar_row, null);
				holder = new Holder();
				holder.img = (WebImageView) convertView
						.findViewById(R.id.bar_img);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.img.setImageUrl(imgUrls[position % imgUrls.length]
					+ ".thumb.jpg");
			holder.img.loadImage();

			return convertView;
		}
	}
}
