/*
 * Shows one room at a time as a spherical panorama in a full-screen PanoramaGL view. A
 * RelativeLayout root stacks a top bar with a back button, a bottom bar with direction, auto-run
 * and map buttons, and a progress overlay over the renderer. onCreate builds this layout and sizes
 * the bars from the display height. Once the GL context exists, onGLContextCreated locks the
 * camera and starts LoadDataTask, which gets the room list through the application object, takes
 * the first room, downloads the map and panorama, and posts progress steps to mHandler. A spot on
 * the map overlay calls changeToRoom, which frees the current room's bitmap and runs
 * LoadSecondTask for the chosen room.
 */
package com.dralaren.estate.see360;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.panoramagl.PLTexture;
import com.android.panoramagl.PLView;
import com.android.panoramagl.enumeration.PLViewType;
import com.android.panoramagl.structs.PLRange;
import com.android.panoramagl.structs.PLRotation;
import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.MyApplication;

import javax.microedition.khronos.opengles.GL10;

public class See360Activity extends PLView {

	/**
	 * When false, onTouchEvent stops passing touches to the panorama; showMap clears it while the
	 * map is open, and it is set again when the map closes or loading ends.
	 */
	protected boolean isTouchEnable;
	/** 对应相应的房间，加载时自定义房间为第一个房间 */
	public Room currentRoom;
	/**
	 * Floor-plan bitmap, fetched once by LoadDataTask or showMap while null and reused on later
	 * opens; showMap replaces it with a 480x720 scaled copy.
	 */
	public Bitmap roomsMap;
	/**
	 * ibtnAutoRun's icon is switched by setAutoRun, and ibtnMap's background follows whether the
	 * map overlay is visible.
	 */
	private ImageButton ibtnMap, ibtnBack, ibtnAutoRun;
	/**
	 * 全局应用对象，存放房间信息列表
	 */
	protected MyApplication myApp;
	/** Activity根布局 */
	protected RelativeLayout root;
	/**
	 * Progress overlay inflated anew by each showLoadingView call; removeLoadingView removes only
	 * the most recent one.
	 */
	private View progressview;
	/** 头栏，其中有返回按钮 */
	private View upBar;
	/**
	 * Maximum of 3, advanced by message 100 in mHandler.
	 */
	private ProgressBar progressbar;
	/** 记录屏幕宽度 */
	protected int winWidth;
	/** 记录屏幕高度 */
	protected int winHeight;
	/**
	 * Flipped by a single tap in gestureDetector, which hides or shows both bars together.
	 */
	private boolean isBarShown = true;
	/**
	 * 底栏，其中有方向、自动播放和地图按钮。
	 */
	protected View downBar;

	/**
	 * While true, each drawViewInternally call adds 0.5 degrees of yaw, so 720 calls make one full
	 * turn.
	 */
	protected boolean isAutoRun;
	/**
	 * Raised only during the redraw inside shiftUp and shiftDown; at all other times
	 * drawViewInternally cancels the vertical part of a drag.
	 */
	protected boolean isMoveUpAndDownEnable;
	/** 地图视图 */
	protected View map;
	/**
	 * Base for the map and room image URLs, taken from the "urlRoot" intent extra or else a
	 * built-in default, and mirrored in the application object.
	 */
	private String urlRoot;
	/**
	 * Spinner image with an endlessly repeating linear rotation, shown by showLoadingDialog and
	 * stopped by removeLoadingDialog.
	 */
	private ImageView loadingView;
	private Animation anim;

	/**
	 * Inner layout of the top bar whose background switches between the portrait and landscape
	 * artwork.
	 */
	private RelativeLayout rlUpbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Title removal and full screen are set before super.onCreate and setContentView, because
		// window features must be requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Display size in pixels; every bar height and margin below is a fraction of these two
		// values.
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		winHeight = dis.getHeight();
		isAutoRun = false;
		// 设置场景截屏的触摸事件可用
		isTouchEnable = true;

		myApp = (MyApplication) getApplication();
		urlRoot = getIntent().getStringExtra("urlRoot");
		// A missing or blank extra falls back to the default root, so urlRoot is never empty
		// afterwards.
		if (urlRoot == null || urlRoot.trim().equals("")) {
			urlRoot = "http://panorama.example/360/demo/810/";

		}
		// Stored in the application object so that prepareRooms and showMap read the same root
		// later.
		myApp.setUrlRoot(urlRoot);
		root = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpMain = new RelativeLayout.LayoutParams(
				winWidth, winHeight);
		RelativeLayout.LayoutParams lpMain2 = new RelativeLayout.LayoutParams(
				winWidth, winHeight);
		lpMain.addRule(RelativeLayout.ALIGN_LEFT);
		lpMain.addRule(RelativeLayout.ALIGN_TOP);
		root.setLayoutParams(lpMain);
		// 解除renderer与原父视图的关系
		ViewGroup mParent = (ViewGroup) renderer.getParent();
		mParent.removeView(renderer);
		root.addView(renderer, lpMain2);
		setContentView(root);
		isBarShown = true;

		upBar = LayoutInflater.from(this).inflate(R.layout.upbar, null);
		// Top bar height is 50/480 of the screen height, e.g. 80 px on an 800 px screen.
		RelativeLayout.LayoutParams lpUpBar = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, winHeight * 50 / 480);
		lpUpBar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpUpBar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		root.addView(upBar, lpUpBar);

		rlUpbar = (RelativeLayout) upBar.findViewById(R.id.rl_upbar);

		downBar = LayoutInflater.from(this).inflate(R.layout.downbar, null);

		RelativeLayout.LayoutParams lpDownBar = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, winHeight * 96 / 480);
		// Places the bottom bar at 659/800 of the height, e.g. 659 px on an 800 px screen; the
		// orientation branch below replaces these params.
		lpDownBar.topMargin = winHeight * 659 / 800;
		root.addView(downBar, lpDownBar);

		initButtons();
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margin is taken from the width, e.g. 300 px on a 320 px wide screen.
		lpLoading.topMargin = winWidth * 300 / 320;
		loadingView.setLayoutParams(lpLoading);
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.setRepeatCount(Animation.INFINITE);

		// Both bars get new layout params for the current orientation, overriding those set above.
		Configuration cf = this.getResources().getConfiguration();

		if (cf.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rlUpbar.setBackgroundResource(R.drawable.see360_topbar);
			RelativeLayout.LayoutParams lpUpBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 50 / 480);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			upBar.setLayoutParams(lpUpBar_p);

			RelativeLayout.LayoutParams lpDownBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 96 / 480);
			// Portrait tiers by height: from 900 the top bar shrinks to 40/480 and the bottom bar
			// starts at 690/800 (960 px gives 80 and 828); from 800 it starts at 659/800; from 480
			// at 646/800 (480 gives 387); below 480 the bar grows to 96/320 and the back button
			// gets a fixed size.
			if (winHeight >= 900) {
				lpUpBar_p.height = winHeight * 40 / 480;
				lpDownBar_p.topMargin = winHeight * 690 / 800;
			} else if (winHeight >= 800) {
				lpDownBar_p.topMargin = winHeight * 659 / 800;
			} else if (winHeight >= 480) {
				lpDownBar_p.topMargin = winHeight * 646 / 800;
			} else {
				lpDownBar_p = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, winHeight * 96 / 320);
				lpDownBar_p.topMargin = winHeight * 626 / 800;
				RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(
						winWidth * 53 / 320, winHeight * 34 / 480);
				lpBack.addRule(RelativeLayout.CENTER_IN_PARENT);
				ibtnBack.setLayoutParams(lpBack);
			}
			downBar.setLayoutParams(lpDownBar_p);
			// Resizes the renderer to the current winWidth and winHeight.
			reflushRender();
			Log.i("Size", winHeight + "dp：" + "Portrait");

		} else {
			// Landscape sizes use 320 height units, e.g. 480 px gives a 75 px top bar and a 144 px
			// bottom bar starting at 341.
			rlUpbar.setBackgroundResource(R.drawable.see360_topbar_h);
			RelativeLayout.LayoutParams lpUpBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 50 / 320);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			upBar.setLayoutParams(lpUpBar_p);

			RelativeLayout.LayoutParams lpDownBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 96 / 320);
			lpDownBar_p.topMargin = winHeight * 341 / 480;
			downBar.setLayoutParams(lpDownBar_p);
			reflushRender();
			Log.i("Size", winHeight + "dp：" + "not Portrait");
		}
		// Added last so it covers the bars; LoadDataTask's onPostExecute removes it.
		showLoadingView();

	}

	// 显示 加载网络图片时界面上的转圈
	private void showLoadingDialog() {
		// Must be balanced with removeLoadingDialog, because a view that is already a child of
		// root cannot be added again.
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);
		loadingView.invalidate();
		root.invalidate();
	}

	private void removeLoadingDialog() {
		// The animation is cleared before removal so the spinner stops running.
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		root.removeView(loadingView);
		root.invalidate();
	}

	/**
	 * Inflates a fresh overlay on each call; the maximum of 3 matches the three progress steps
	 * each load task posts.
	 */
	private void showLoadingView() {
		progressview = LayoutInflater.from(this).inflate(R.layout.loading_view,
				null);
		progressbar = (ProgressBar) progressview
				.findViewById(R.id.progressBar1);
		progressbar.setIndeterminate(false);
		progressbar.setVisibility(View.VISIBLE);
		progressbar.setMax(3);
		progressbar.setProgress(0);

		RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		root.addView(progressview, lpRoot);
		root.invalidate();
	}

	private void removeLoadingView() {
		// Hides and detaches whichever overlay the latest showLoadingView stored.
		progressview.setVisibility(View.GONE);
		root.removeView(progressview);
		root.invalidate();
	}

	/**
	 * Turns off device orientation, accelerometer, scrolling and inertia, so only drags, the
	 * buttons and auto-run move the camera; any throwable during setup is logged rather than
	 * rethrown.
	 */
	protected void onGLContextCreated(GL10 gl) {
		super.onGLContextCreated(gl);
		try {

			setDeviceOrientationEnabled(false);
			setAccelerometerEnabled(false);
			setAccelerometerLeftRightEnabled(false);
			setAccelerometerUpDownEnabled(false);
			setScrollingEnabled(false);
			setInertiaEnabled(false);
			// FOV is limited to -0.5 to 1 and starts at the lower end; LoadDataTask applies the
			// same values again after loading.
			getCamera().setFovRange(PLRange.PLRangeMake(-0.5f, 1f));
			getCamera().setFov(-0.5f);

			setType(PLViewType.PLViewTypeSpherical);

			startAnimation();
			System.gc();

			/**
			 * 在后台加载房间数据和全景图
			 */
			LoadDataTask asynTask = new LoadDataTask();
			// 启动线程
			asynTask.execute("");

		} catch (final Throwable ex) {
			Log.e("HelloPanorama::onGLContextCreated", "Error:"
					+ ex.getMessage());
		}
	}

	/**
	 * 更新视图.
	 */
	@Override
	protected void drawViewInternally() {
		// startPoint and endPoint hold the current drag; copying the start y onto the end y
		// removes the vertical part of the drag.
		if (!isMoveUpAndDownEnable)
			endPoint.y = startPoint.y;
		// Beyond 25 degrees of pitch, a drag that would tilt further is dropped, e.g. at pitch -30
		// a drag with end.y below start.y is cancelled while the opposite drag still works.
		if ((scene.getCurrentCamera().getRotation().pitch < -25f && endPoint.y
				- startPoint.y < 0)
				|| (scene.getCurrentCamera().getRotation().pitch > 25f && endPoint.y
						- startPoint.y > 0)) {
			endPoint.y = startPoint.y;
		}
		if (isAutoRun) {
			scene.getCurrentCamera().setRotation(
					PLRotation.PLRotationMake(
							scene.getCurrentCamera().getRotation().pitch,
							scene.getCurrentCamera().getRotation().yaw + 0.5f,
							scene.getCurrentCamera().getRotation().roll));
		}
		super.drawViewInternally();
	}

	/**
	 * Uses the size at call time, so winWidth and winHeight must be refreshed before calling it
	 * after rotation.
	 */
	private void reflushRender() {
		RelativeLayout.LayoutParams lpMain = new RelativeLayout.LayoutParams(
				winWidth, winHeight);
		renderer.setLayoutParams(lpMain);
	}

	@Override
	public void drawView() {
		super.drawView();
	}

	@Override
	public void inertia() {
		super.inertia();
	}

	/** 初始化上下栏按钮的事件 */
	private void initButtons() {
		// Back closes the activity; onDestroy then clears the shared room list.
		ibtnBack = (ImageButton) upBar.findViewById(R.id.ibtn_menuback);
		ibtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				System.gc();
			}
		});

		ImageButton ibtnUp = (ImageButton) downBar.findViewById(R.id.ibtn_up);
		ibtnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftUp();
			}
		});

		ibtnAutoRun = (ImageButton) downBar.findViewById(R.id.ibtn_autorun);

		ibtnAutoRun.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftAutoRun();
			}
		});
		ImageButton ibtnLeft = (ImageButton) downBar
				.findViewById(R.id.ibtn_left);
		ibtnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftLeft();
			}
		});
		ImageButton ibtnDown = (ImageButton) downBar
				.findViewById(R.id.ibtn_down);
		ibtnDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftDown();
			}
		});
		ImageButton ibtnRight = (ImageButton) downBar
				.findViewById(R.id.ibtn_right);
		ibtnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftRight();
			}
		});

		// After showMap toggles the overlay, the button background shows whether the map is now
		// visible.
		ibtnMap = (ImageButton) downBar.findViewById(R.id.ibtn_map);
		ibtnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMap();
				if (isMapShown()) {
					ibtnMap.setBackgroundResource(R.drawable.see360_map);
				} else {
					ibtnMap.setBackgroundResource(R.drawable.map_button);
				}
			}
		});
	}

	/**
	 * @param ctx
	 *            获取此房屋对应的房间数据
	 */
	private void prepareRooms(Context ctx) {
		// Runs on LoadDataTask's background thread; re-reads the root from the application object
		// and replaces the room list with what PrepareRoom.getData returns for this screen size.
		urlRoot = myApp.getUrlRoot();
		myApp.setRoomList(PrepareRoom.getData(ctx, winWidth, winHeight, urlRoot));
	}

	/**
	 * @param targetRoomId
	 * @param ctx
	 *            切换到指定房间
	 */
	private void changeToRoom(int targetRoomId, Context ctx) {
		// Called from a map spot with a 1-based id, so room 1 is list index 0; the map button
		// background is reset first because the map was removed just before this call.
		if (isMapShown()) {
			ibtnMap.setBackgroundResource(R.drawable.see360_map);
		} else {
			ibtnMap.setBackgroundResource(R.drawable.map_button);
		}

		showLoadingView();
		// Old textures and the bitmap are released before the new room loads, so only one room
		// image is kept in memory.
		removeAllTextures();
		System.gc();

		// The room left has no bitmap when its picture failed to load.
		if (currentRoom.getRoomBMP() != null)
			currentRoom.getRoomBMP().recycle();
		// Clearing the reference makes a later visit to this room download its image again instead
		// of using the recycled bitmap.
		currentRoom.setRoomBMP(null);
		// 获得目标房间
		currentRoom = myApp.getRoomList().get(targetRoomId - 1);

		// LoadSecondTask loads the new room image and removes the overlay shown above.
		LoadSecondTask asynTask = new LoadSecondTask();
		asynTask.execute("");

	}

	/**
	 * Stops auto-run and turns the camera 5 degrees by adding to yaw, then redraws at once.
	 */
	public void shiftLeft() {
		setAutoRun(false);
		float pitch = scene.getCurrentCamera().getRotation().pitch;
		float roll = scene.getCurrentCamera().getRotation().roll;
		float yaw = scene.getCurrentCamera().getRotation().yaw;
		scene.getCurrentCamera().setRotation(
				PLRotation.PLRotationMake(pitch, yaw + 5f, roll));
		drawViewInternally();
	}

	/**
	 * Same as shiftLeft but subtracts 5 degrees of yaw.
	 */
	public void shiftRight() {
		setAutoRun(false);
		float pitch = scene.getCurrentCamera().getRotation().pitch;
		float roll = scene.getCurrentCamera().getRotation().roll;
		float yaw = scene.getCurrentCamera().getRotation().yaw;
		scene.getCurrentCamera().setRotation(
				PLRotation.PLRotationMake(pitch, yaw - 5f, roll));
		drawViewInternally();
	}

	/**
	 * Tilts by -5 degrees of pitch down to a limit of -15, e.g. -10 goes to -15 but -15 is
	 * refused; the flag is raised only for this redraw so drawViewInternally keeps endPoint.y.
	 */
	public void shiftUp() {
		setAutoRun(false);
		float pitch = scene.getCurrentCamera().getRotation().pitch;
		float roll = scene.getCurrentCamera().getRotation().roll;
		float yaw = scene.getCurrentCamera().getRotation().yaw;
		if (pitch - 5f < -15f)
			return;
		scene.getCurrentCamera().setRotation(
				PLRotation.PLRotationMake(pitch - 5f, yaw, roll));
		isMoveUpAndDownEnable = true;
		drawViewInternally();
		isMoveUpAndDownEnable = false;
	}

	/**
	 * Mirror of shiftUp with +5 degrees and a limit of +15.
	 */
	public void shiftDown() {
		setAutoRun(false);
		float pitch = scene.getCurrentCamera().getRotation().pitch;
		float roll = scene.getCurrentCamera().getRotation().roll;
		float yaw = scene.getCurrentCamera().getRotation().yaw;
		if (pitch + 5f > 15f)
			return;
		scene.getCurrentCamera().setRotation(
				PLRotation.PLRotationMake(pitch + 5f, yaw, roll));
		isMoveUpAndDownEnable = true;
		drawViewInternally();
		isMoveUpAndDownEnable = false;
	}

	/**
	 * Toggles auto-run through setAutoRun so the icon follows, then redraws.
	 */
	public void shiftAutoRun() {
		if (isAutoRun) {
			setAutoRun(false);
		} else {
			setAutoRun(true);
		}
		drawViewInternally();
	}

	/**
	 * View.isShown is true only while the map is attached and it and all its ancestors are
	 * visible.
	 */
	public boolean isMapShown() {
		return map.isShown();
	}

	/**
	 * Also swaps the button icon; every manual control and any touch call it with false, so user
	 * input stops automatic rotation.
	 */
	public void setAutoRun(boolean isAutoRun) {
		this.isAutoRun = isAutoRun;
		if (isAutoRun) {
			ibtnAutoRun.setImageResource(R.drawable.see360_play);
		} else {
			ibtnAutoRun.setImageResource(R.drawable.see360_autorun_button);
		}
	}

	public void setTouchEnable(boolean isTouchEnable) {
		this.isTouchEnable = isTouchEnable;
	}

	public void setWinWidth(int w) {
		this.winWidth = w;
	}

	public void setWinHeight(int h) {
		this.winHeight = h;
	}

	// 打开和屏幕重合并有指示点的底图
	public void showMap() {
		// Opens the map when none exists or it is not shown: a new overlay is inflated with one
		// spot per room; otherwise the open map is removed. Touch is off while the map is open.
		setAutoRun(false);
		try {
			setTouchEnable(false);
			if (map == null || map.isShown() == false) {
				map = LayoutInflater.from(this)
						.inflate(R.layout.map, null);
				RelativeLayout rlMap = (RelativeLayout) map
						.findViewById(R.id.rl_map_bg);
				if (roomsMap == null) {
					// 以网络方式获取位图
					urlRoot = myApp.getUrlRoot();
					roomsMap = FilesTool.getBitmapByUrlCache(this, urlRoot + PrepareRoom.mapFileName);
					// The floor plan is scaled to a fixed 480x720, and spot positions below are
					// scaled from it by wRatio and hRatio.
					roomsMap = Bitmap.createScaledBitmap(roomsMap, 480, 720, true);
				}
				// 设置背景，并设置如何适应控制view的尺寸

				rlMap.setMinimumHeight(roomsMap.getHeight());
				rlMap.setMinimumWidth(roomsMap.getWidth());
				rlMap.setBackgroundDrawable(new BitmapDrawable(roomsMap));

				RelativeLayout.LayoutParams lpMap = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// 设置地图背景的位置
				lpMap.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpMap.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lpMap.leftMargin = 0;
				lpMap.topMargin = 0;
				rlMap.setLayoutParams(lpMap);

				// One button per room in list order, so spot i belongs to room i.
				final int roomSize = myApp.getRoomList().size();
				ImageButton[] spotPoints = new ImageButton[roomSize];

				// 创建各房间的跳转按钮
				for (int i = 0; i < roomSize; i++) {
					spotPoints[i] = new ImageButton(this);
					spotPoints[i].setBackgroundColor(Color.TRANSPARENT);
					spotPoints[i].setImageResource(R.drawable.spotpoint_button);
					// 调入地图控件
					rlMap.addView(spotPoints[i]);

				}

				// Map is as wide as the screen and 720/800 of its height, e.g. 720 px on an 800 px
				// screen.
				RelativeLayout.LayoutParams lpGlobalMap = new RelativeLayout.LayoutParams(
						winWidth * 480 / 480, winHeight * 720 / 800);
				lpGlobalMap.addRule(RelativeLayout.CENTER_IN_PARENT);
				map.setVisibility(View.VISIBLE);
				root.addView(map, lpGlobalMap);

				for (int i = 0; i < roomSize; i++) {
					Room mapRoom = myApp.getRoomList().get(i);
					// 1-based id to match what changeToRoom expects.
					final int urlId = i + 1;
					final See360Activity activity = this;
					spotPoints[i].setVisibility(View.VISIBLE);
					spotPoints[i].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.i("Click", "click: to " + urlId);
							// 在进入下一个视图前就移掉地图
							root.removeView(map);
							changeToRoom(urlId, activity);
							setTouchEnable(true);
							map.setVisibility(View.INVISIBLE);
						}
					});
					// Room ids are 1-based, so spot i marks the current room when i equals getId()
					// - 1.
					if (i == currentRoom.getId() - 1) {
						spotPoints[i]
								.setImageResource(R.drawable.active);
					}

					// On a 480x800 screen both ratios are 1.5, so a room at map 100,200 gets
					// margins 146 and 296 after the -4 shift.
					double hRatio = 1.5 * winHeight / 800.0;
					double wRatio = 1.5 * winWidth / 480.0;
					RelativeLayout.LayoutParams lpSpot = new RelativeLayout.LayoutParams(
							32, 32);
					lpSpot.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lpSpot.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lpSpot.alignWithParent = true;
					// 设置有效房间的跳转按钮定位
					lpSpot.leftMargin = (int) (mapRoom.getMapX() * wRatio) - 4;
					lpSpot.topMargin = (int) (mapRoom.getMapY() * hRatio) - 4;
					spotPoints[i].setLayoutParams(lpSpot);

				}

				// Keeps the map above both bars.
				map.bringToFront();
			} else {
				// The second press closes the map and gives touch back to the panorama.
				setTouchEnable(true);
				root.removeView(map);
			}
		} catch (Exception e) {
			// A failed map fetch or scale is reported, the user is told, touch is restored and the
			// map is removed.
			e.printStackTrace();
			MobclickAgent.reportError(this, e.getMessage());
			Toast.makeText(this, "网络图片获取失败，请稍后再查看！",
					Toast.LENGTH_SHORT).show();
			setTouchEnable(true);
			if (map != null
					&& map.isShown()) {
				root.removeView(map);
			}
			map.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 触屏关闭时不传递给全景场景
		gestureDetector.onTouchEvent(event);
		// Any touch stops auto-run, even while the map blocks the panorama; the gesture detector
		// above has already seen the event, so single taps still toggle the bars.
		setAutoRun(false);
		if (isTouchEnable) {
			super.onTouchEvent(event);
		}
		// Returns false whether or not the panorama handled the event.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("Config", "new configure");
		// Size is refreshed before setUpbarBackground, which computes all bar sizes from it.
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		winHeight = dis.getHeight();
		setUpbarBackground(newConfig);
	}

	/**
	 * Same tiers as onCreate without the 900 tier, so a 960 px portrait screen gets a 100 px top
	 * bar and a margin of 790 here.
	 */
	private void setUpbarBackground(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rlUpbar.setBackgroundResource(R.drawable.see360_topbar);
			RelativeLayout.LayoutParams lpUpBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 50 / 480);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			upBar.setLayoutParams(lpUpBar_p);

			RelativeLayout.LayoutParams lpDownBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 96 / 480);

			if (winHeight >= 800) {
				lpDownBar_p.topMargin = winHeight * 659 / 800;
			} else if (winHeight >= 480) {
				lpDownBar_p.topMargin = winHeight * 646 / 800;
			} else {
				lpDownBar_p = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, winHeight * 96 / 320);
				lpDownBar_p.topMargin = winHeight * 626 / 800;
				RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(
						winWidth * 53 / 320, winHeight * 34 / 480);
				lpBack.addRule(RelativeLayout.CENTER_IN_PARENT);
				ibtnBack.setLayoutParams(lpBack);
			}
			downBar.setLayoutParams(lpDownBar_p);
			reflushRender();

		} else {
			rlUpbar.setBackgroundResource(R.drawable.see360_topbar_h);
			RelativeLayout.LayoutParams lpUpBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 50 / 320);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpUpBar_p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			upBar.setLayoutParams(lpUpBar_p);

			RelativeLayout.LayoutParams lpDownBar_p = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, winHeight * 96 / 320);
			lpDownBar_p.topMargin = winHeight * 341 / 480;
			downBar.setLayoutParams(lpDownBar_p);
			reflushRender();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the size and clears the auto-run flag directly, without changing its button
		// icon, then re-enables touch.
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();
		winHeight = dis.getHeight();
		isAutoRun = false;
		// 设置场景截屏的触摸事件可用
		isTouchEnable = true;
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onDestroy() {
		// Clears the shared room list so the next launch loads it again.
		MyApplication myApplication = (MyApplication) getApplication();
		myApplication.clearRoomList();
		System.gc();
		super.onDestroy();
	}

	/**
	 * 全景图片下载的线程.
	 */
	private class LoadDataTask extends AsyncTask<Object, Object, String> {
		/**
		 * Handed from doInBackground to onPostExecute; stays null when no room image was loaded.
		 */
		Bitmap roomImage;

		/**
		 * 回调函数，在线程执行中加载下载图片 and 设置进度条
		 */
		@Override
		protected String doInBackground(Object... params) {
			try {
				// 获取房间列表. With no rooms (none listed, or the server unreachable) roomImage stays
				// null, so onPostExecute shows the failure and closes the activity.
				while (true) {
					// The loop body runs once: it either breaks on a non-empty list or returns.
					prepareRooms(See360Activity.this);
					if (myApp.getRoomList() != null
							&& myApp.getRoomList().size() > 0) {
						break;
					} else {
						Log.i("ERRRRR", "PLViewBase:");
						currentRoom = null;
						return null;
					}
				}


				// The first room in the list is always shown first.
				currentRoom = myApp.getRoomList().get(0);

				// Each progress step uses a new message because a sent message cannot be sent
				// again; mHandler sets the bar on the UI thread.
				Message msg = mHandler.obtainMessage(100);
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
				// Fetching the map here lets showMap skip the download later.
				if (roomsMap == null) {
					// 以网络方式获取位图
					roomsMap = FilesTool.getBitmapByUrlCache(
							See360Activity.this, urlRoot + PrepareRoom.mapFileName);
				}

				msg = mHandler.obtainMessage(100);
				msg.arg1 = 2;
				mHandler.sendMessage(msg);

				// A cached bitmap is reused; otherwise the image is downloaded and scaled to
				// 1024x512, both powers of two.
				if (currentRoom.getRoomBMP() == null) {
					try {

						Bitmap tempBMP = FilesTool.getBitmapByUrlCache(
								See360Activity.this, currentRoom.getBitmapUrl());
						roomImage = Bitmap.createScaledBitmap(tempBMP, 1024,
								512, true);
						currentRoom.setRoomBMP(roomImage);
						// At 1024x512 already, the scaled bitmap is tempBMP itself.
						if (tempBMP != roomImage)
							tempBMP.recycle();
					} catch (Exception e) {
						// On failure roomImage stays null, and onPostExecute reports it and closes
						// the activity.
						Log.i("Err", e.toString());
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(See360Activity.this, "抱歉，内存不足！",
										Toast.LENGTH_SHORT).show();
							}
						});
						MobclickAgent.reportError(See360Activity.this,
								e.getMessage());
					}
				} else {
					roomImage = currentRoom.getRoomBMP();
				}
				msg = mHandler.obtainMessage(100);
				msg.arg1 = 3;
				mHandler.sendMessage(msg);

			} catch (Exception e) {
				// Any other failure is reported to the user and the analytics service; roomImage
				// may still be null.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(See360Activity.this, "抱歉，您的手机内存不够，程序出错！",
								Toast.LENGTH_SHORT).show();
					}
				});
				MobclickAgent.reportError(See360Activity.this, e.getMessage());
			}
			return null;
		}
		/**
		 * 开放回调函数，在线程执行后调用
		 */
		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread; any throwable while building or adding the texture shows a
			// toast and finishes the activity.
			try {
				PLTexture roomTexture = PLTexture
						.textureWithImage(roomImage);
				addTextureAndRelease(roomTexture);
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(See360Activity.this, "网络链接失败，请重试！",
						Toast.LENGTH_SHORT).show();
				See360Activity.this.finish();
			}

			// The overlay is removed and the camera reset even when finish was just requested.
			removeLoadingView();

			getCamera().setFovRange(PLRange.PLRangeMake(-0.5f, 1f));
			getCamera().setFov(-0.5f);
			setTouchEnable(true);
		}

	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; only what 100 is
	 * handled, and it sets the progress to arg1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				progressbar.setProgress(msg.arg1);
				break;
			}

		}
	};
	/**
	 * Only a single tap acts: it hides or shows both bars; every callback returns false.
	 */
	private GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {

				public boolean onDown(MotionEvent e) {
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				public void onLongPress(MotionEvent e) {
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				public void onShowPress(MotionEvent e) {
				}

				public boolean onSingleTapUp(MotionEvent e) {
					// 点击显示隐藏upbar
					if (isBarShown) {
						upBar.setVisibility(View.INVISIBLE);
						downBar.setVisibility(View.INVISIBLE);
						isBarShown = false;
					} else {
						upBar.setVisibility(View.VISIBLE);
						downBar.setVisibility(View.VISIBLE);
						isBarShown = true;
					}
					return false;
				}
			});

	/**
	 * 回调函数，对应changeToRoom改变房间后执行该线程
	 */
	private class LoadSecondTask extends AsyncTask<Object, Object, String> {
		/**
		 * Image for the room chosen in changeToRoom; stays null if its download fails.
		 */
		Bitmap roomImage = null;

		@Override
		protected String doInBackground(Object... params) {
			// Steps 1 and 2 are posted here and step 3 in onPostExecute.
			Message msg = mHandler.obtainMessage(100);
			msg.arg1 = 1;
			mHandler.sendMessage(msg);

			// Unlike LoadDataTask, a failed download here does not close the activity;
			// onPostExecute only shows a toast.
			if (currentRoom.getRoomBMP() == null) {
				try {

					Bitmap tempBMP = FilesTool.getBitmapByUrlCache(
							See360Activity.this, currentRoom.getBitmapUrl());
					roomImage = Bitmap.createScaledBitmap(tempBMP, 1024, 512,
							true);
					currentRoom.setRoomBMP(roomImage);
					if (tempBMP != roomImage)
						tempBMP.recycle();
				} catch (Exception e) {
					Log.i("SIZe", e.toString());
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(See360Activity.this, "抱歉，内存不足！",
									Toast.LENGTH_SHORT).show();
						}
					});
					MobclickAgent.reportError(See360Activity.this,
							e.getMessage());
				}
			} else {
				roomImage = currentRoom.getRoomBMP();
			}

			msg = mHandler.obtainMessage(100);
			msg.arg1 = 2;
			mHandler.sendMessage(msg);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A texture failure shows a toast but keeps the activity open.
			try {
				PLTexture roomTexture = PLTexture
						.textureWithImage(roomImage);

				addTextureAndRelease(roomTexture);
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(See360Activity.this, "网络链接失败，请重试！",
						Toast.LENGTH_SHORT).show();
			}
			// Both root and renderer are invalidated so the new texture gets drawn.
			See360Activity.this.root.invalidate();
			renderer.invalidate();
			Message msg = mHandler.obtainMessage(100);
			msg.arg1 = 3;
			mHandler.sendMessage(msg);
			// Sets yaw to 0, then removes the overlay that changeToRoom showed.
			scene.getCurrentCamera().getRotation().yaw = 0f;
			removeLoadingView();
		}

	}

}
