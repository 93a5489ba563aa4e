/*
 * Shows the detail screen for one housing estate, chosen by the integer id and name in the
 * starting intent. onCreate builds the layout and shows a spinning loading image that disables the
 * action buttons except back. It then runs LoadMainTask. Its background step calls getData to
 * fetch and parse the estate JSON, cache and decode the images, and read the saved collection
 * list. Its UI step fills the header views, marks the estate as collected if it is, calls showView
 * and re-enables the buttons. After that, buttonListener handles the buttons by view id, switching
 * tabs through the shared flag or starting other activities with extras from the parsed data map.
 */
package com.dralaren.estate.detail;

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
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.MapGroupActivity;
import com.dralaren.estate.MoreActivity;
import com.dralaren.estate.R;
import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.see360.See360Activity;
import com.dralaren.estate.share.ShareActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in stages: views in initMainView, then data, mListItem, albumUrls and
 * xiaoquBMP by getData on the background thread, then collectList and isCollected in LoadMainTask.
 * The click handlers read them once loading has finished.
 */
public class DetailGroupActivity extends Activity {

	/**
	 * Log tag used by the adapter when getView catches an exception.
	 */
	private final String TAG = "DetailGroup";

	/**
	 * The inflated detail_group layout, wrapped by root so the loading image can be layered over
	 * it.
	 */
	private View rootView;
	/**
	 * Container whose single child showView swaps between the 360 list and the info view.
	 */
	private LinearLayout bodyView;

	/**
	 * Built on the first visit to tab 1 and reused later, so its header and adapter are set only
	 * once.
	 */
	private ListView listView = null;
	/**
	 * Built on the first visit to tab 2; its text is copied from data at that moment only.
	 */
	private View infoView = null;

	private ImageButton houseShareBtn;// 评论
	private ImageButton houseBookBtn;// 预约
	private ImageButton housePhoneBtn;// 电话
	private ImageButton houseMapBtn;// 地图
	private ImageButton moreBtn;

	private ImageButton tab360Btn;
	private ImageButton tabInfoBtn;
	private ImageButton tabDiscountBtn;
	private ImageButton tabRoomBtn;

	private TextView tvTitle;

	private ImageButton backBtn;
	private ImageButton commentBtn;

	private ImageView xiaoquImage;
	private TextView tvHouseType;
	private TextView tvHouseTime;
	private TextView tvScanCount;
	private TextView tvHousePrice;

	private Button collectBtn;// 收藏
	private Button priceBtn;// 价格走势

	/**
	 * Created once in initMainView, added to root while loading and removed afterwards.
	 */
	private ImageView loadingView;
	/**
	 * One map per 360 entry, with keys listImage (a 100x100 Bitmap), listTitle, listContent and
	 * link360; the adapter and itemListener index into it by position.
	 */
	private List<Map<String, Object>> mListItem;
	/**
	 * Remote path of the header picture, passed to the share screen as imgPath.
	 */
	private String xiaoquImagePath;
	/**
	 * Header picture after corner rounding, or the default avatar when the download or decode
	 * fails.
	 */
	private Bitmap xiaoquBMP;
	/**
	 * Replaced in onCreate by the intent extra of the same name, with this value as the fallback.
	 */
	private int xiaoquid = 25141;// intent
	private String xiaoquName = null;// intent
	/**
	 * Parsed detail fields under short keys; values are String, Integer, Long or Double exactly as
	 * put in getData, and readers cast back to those types.
	 */
	private Map<String, Object> data = null;
	/**
	 * Selected tab: 1 is the 360 list, 2 the info view, 3 opens the room screen and 4 the coupon
	 * page. Being static, it is shared by every instance of this activity.
	 */
	private static int flag = 0;
	/**
	 * Photo wall URLs; passed to DetailGallery, and their count picks the badge over the header
	 * picture.
	 */
	private String[] albumUrls;
	/**
	 * Display width in pixels, used to place the spinner, pick the info layout and size the list
	 * thumbnails.
	 */
	private int winWidth = 0;
	/**
	 * Decoded once in onCreate and used in place of any image that fails to load.
	 */
	private Bitmap defaultAvatar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, which Android requires for
		// requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A RelativeLayout wraps the inflated layout so the loading image can later be added on
		// top of it.
		root = new RelativeLayout(this);
		rootView = LayoutInflater.from(this).inflate(R.layout.detail_group,
				null);
		LayoutParams lpRoot = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		root.addView(rootView, lpRoot);

		setContentView(root);
		Display dis = getWindowManager().getDefaultDisplay();
		winWidth = dis.getWidth();// 获取屏幕分辨率宽度
		defaultAvatar = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.smallpic2);

		xiaoquid = getIntent().getIntExtra("xiaoquid", 25141);// 获取传值
		xiaoquName = getIntent().getStringExtra("xiaoquName");
		// A null or blank name falls back to a fixed title for the header and the share text.
		xiaoquName = (xiaoquName == null || xiaoquName.trim().equals("")) ? "小区详情"
				: xiaoquName;

		// Views must be found before showLoadingDialog, which enables and disables them.
		initMainView();

		// Tab 1 is set here so the showView call made after loading opens the 360 list first.
		flag = 1;
		LoadMainTask asynTask = new LoadMainTask();
		this.showLoadingDialog();
		// The string parameter is not read by doInBackground.
		asynTask.execute("");
	}

	/**
	 * 初始化UI组件
	 */
	private void initMainView() {
		// All clickable views found here share buttonListener, which tells them apart by view id.
		bodyView = (LinearLayout) rootView.findViewById(R.id.detailBody);

		houseBookBtn = (ImageButton) rootView.findViewById(R.id.imgv_housebook);
		houseBookBtn.setOnClickListener(buttonListener);
		housePhoneBtn = (ImageButton) rootView.findViewById(R.id.imgv_housephone);
		housePhoneBtn.setOnClickListener(buttonListener);
		houseMapBtn = (ImageButton) rootView.findViewById(R.id.imgv_housemap);
		houseMapBtn.setOnClickListener(buttonListener);

		houseShareBtn = (ImageButton) rootView
				.findViewById(R.id.imgv_houseshare);
		houseShareBtn.setOnClickListener(buttonListener);
		moreBtn = (ImageButton) rootView.findViewById(R.id.imgv_housemore);
		moreBtn.setOnClickListener(buttonListener);

		// The four tab buttons; showView resets their images and then highlights the one matching
		// flag.
		tab360Btn = (ImageButton) rootView.findViewById(R.id.see360Btn);
		tabInfoBtn = (ImageButton) rootView.findViewById(R.id.infoBtn);
		tabDiscountBtn = (ImageButton) rootView.findViewById(R.id.discountBtn);
		tabRoomBtn = (ImageButton) rootView.findViewById(R.id.roomBtn);
		tab360Btn.setOnClickListener(buttonListener);
		tabInfoBtn.setOnClickListener(buttonListener);
		tabDiscountBtn.setOnClickListener(buttonListener);
		tabRoomBtn.setOnClickListener(buttonListener);

		backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(buttonListener);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		commentBtn = (ImageButton) rootView.findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener(buttonListener);

		xiaoquImage = (ImageView) rootView.findViewById(R.id.houseImage);
		tvHouseType = (TextView) rootView.findViewById(R.id.houseType);
		tvHouseTime = (TextView) rootView.findViewById(R.id.houseTime);
		tvScanCount = (TextView) rootView.findViewById(R.id.scanCount);
		tvHousePrice = (TextView) rootView.findViewById(R.id.housePrice);

		collectBtn = (Button) rootView.findViewById(R.id.collectBtn);
		collectBtn.setOnClickListener(buttonListener);
		priceBtn = (Button) rootView.findViewById(R.id.priceBtn);
		priceBtn.setOnClickListener(buttonListener);

		// Tapping the header picture opens the photo gallery with albumUrls.
		xiaoquImage.setOnClickListener(buttonListener);

		// 动画加载状态
		loadingView = new ImageView(this);
		loadingView.setImageResource(R.drawable.loadingcircle);
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams lpLoading = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top margin scales with width against a 320-pixel base: a 480-pixel screen gives
		// 480*220/320 = 330.
		lpLoading.topMargin = winWidth * 220 / 320;
		loadingView.setLayoutParams(lpLoading);
		// The rotation is made linear and endless so the spinner turns at an even speed until
		// removeLoadingDialog clears it.
		anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * Assigned in onCreate; showLoadingDialog and removeLoadingDialog add and remove the spinner
	 * on it.
	 */
	private RelativeLayout root = null;
	private Animation anim;

	// 加载中提示框
	private void showLoadingDialog() {
		// Each call must be paired with one removeLoadingDialog, because Android throws when a
		// view that already has a parent is added again.
		root.addView(loadingView);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(anim);
		loadingView.invalidate();
		root.invalidate();
		// These handlers read data, mListItem or albumUrls, which are empty until loading ends, so
		// the buttons stay disabled until then; back stays usable.
		houseBookBtn.setEnabled(false);
		houseMapBtn.setEnabled(false);
		housePhoneBtn.setEnabled(false);
		houseShareBtn.setEnabled(false);
		moreBtn.setEnabled(false);
		tab360Btn.setEnabled(false);
		tabDiscountBtn.setEnabled(false);
		tabInfoBtn.setEnabled(false);
		tabRoomBtn.setEnabled(false);
		commentBtn.setEnabled(false);
		collectBtn.setEnabled(false);
		priceBtn.setEnabled(false);
		xiaoquImage.setEnabled(false);
	}

	// 移除加载中提示
	private void removeLoadingDialog() {
		// Undoes showLoadingDialog: it stops the animation, detaches the spinner and re-enables
		// the buttons.
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadingView.invalidate();
		root.removeView(loadingView);
		root.invalidate();
		houseBookBtn.setEnabled(true);
		houseMapBtn.setEnabled(true);
		housePhoneBtn.setEnabled(true);
		houseShareBtn.setEnabled(true);
		moreBtn.setEnabled(true);
		tab360Btn.setEnabled(true);
		tabDiscountBtn.setEnabled(true);
		tabInfoBtn.setEnabled(true);
		tabRoomBtn.setEnabled(true);
		commentBtn.setEnabled(true);
		// The collect button stays disabled when the estate is already in the collection.
		collectBtn.setEnabled(!isCollected);
		priceBtn.setEnabled(true);
		xiaoquImage.setEnabled(true);
	}

	/**
	 * 显示当前Tab的view
	 */
	private void showView() {
		// All four tabs are reset to their unselected images, then the case for flag highlights
		// one.
		tab360Btn.setImageResource(R.drawable.tag_none1);
		tabInfoBtn.setImageResource(R.drawable.tag_none2);
		tabDiscountBtn.setImageResource(R.drawable.tag_none1);
		tabRoomBtn.setImageResource(R.drawable.tag_none2);
		switch (flag) {
		case 1:
			tab360Btn.setImageResource(R.drawable.tag_360);
			// The list is built once; later visits only reattach it.
			if (listView == null) {
				listView = new ListView(this);
				listView.setVerticalFadingEdgeEnabled(false);
				// When 360num is zero or less, a header view goes in at position 0 and shifts
				// every row down by one; itemListener repeats this test to undo the shift.
				if ((Integer) data.get("360num") <= 0) {
					View hView = LayoutInflater.from(this).inflate(
							R.layout.see360_header, null);
					listView.addHeaderView(hView);
				}
				MyAdapter adapter = new MyAdapter(this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(itemListener);
			}
			bodyView.removeAllViews();
			bodyView.addView(listView);
			break;
		case 2:
			tabInfoBtn.setImageResource(R.drawable.tag_info);
			if (infoView == null) {
				// Screens at least 600 pixels wide get the detail_view2 layout, others
				// detail_view.
				if (winWidth >= 600) {
					infoView = LayoutInflater.from(this).inflate(
							R.layout.detail_view2, null);
				} else {
					infoView = LayoutInflater.from(this).inflate(
							R.layout.detail_view, null);
				}
				// Fields are copied from data once. green and companyfee get a unit suffix unless
				// the value is 待定: green "35" shows "35%", while 待定 is followed by a space.
				infoView.setVerticalFadingEdgeEnabled(false);

				((TextView) infoView.findViewById(R.id.lbAddress))
						.setText((String) data.get("address"));
				((TextView) infoView.findViewById(R.id.lbPhone))
						.setText((String) data.get("telephone"));
				((TextView) infoView.findViewById(R.id.lbTrail))
						.setText((String) data.get("metro"));
				((TextView) infoView.findViewById(R.id.lbBus))
						.setText((String) data.get("bus"));
				((TextView) infoView.findViewById(R.id.lbSchool))
						.setText((String) data.get("school"));
				((TextView) infoView.findViewById(R.id.lbOthers))
						.setText((String) data.get("other"));
				// The message field is rendered as HTML markup rather than plain text.
				Spanned msgHtml = Html.fromHtml((String) data.get("message"));
				((TextView) infoView.findViewById(R.id.lbMsg))
						.setText(msgHtml);
				((TextView) infoView.findViewById(R.id.lbCustomers))
						.setText(data.get("customers") + "户");
				((TextView) infoView.findViewById(R.id.lbShopping))
						.setText((String) data.get("shopping"));
				((TextView) infoView.findViewById(R.id.lbParking))
						.setText(data.get("parking") + "个");
				((TextView) infoView.findViewById(R.id.lbArea))
						.setText(data.get("area") + "平米");
				((TextView) infoView.findViewById(R.id.lbGreen)).setText(""
						+ data.get("green")
						+ ("待定".equals(data.get("green")) ? " " : "%"));
				((TextView) infoView.findViewById(R.id.lbFood))
						.setText((String) data.get("food"));
				((TextView) infoView.findViewById(R.id.lbBank))
						.setText((String) data.get("bank"));
				((TextView) infoView.findViewById(R.id.lbHospital))
						.setText((String) data.get("hospital"));
				((TextView) infoView.findViewById(R.id.lbCompany))
						.setText((String) data.get("company"));
				((TextView) infoView.findViewById(R.id.lbCompanyfee))
						.setText(data.get("companyfee")
								+ ("待定".equals(data.get("companyfee")) ? " "
										: "元/平米/月"));
				((TextView) infoView.findViewById(R.id.lbKaipan))
						.setText((String) data.get("strTime"));
				((TextView) infoView.findViewById(R.id.lbDeveloper))
						.setText((String) data.get("developer"));
				((TextView) infoView.findViewById(R.id.lbCapacity))
						.setText("" + data.get("capacity"));

				((ImageButton) infoView.findViewById(R.id.infoPhone))
						.setOnClickListener(buttonListener);
				((ImageButton) infoView.findViewById(R.id.infoMap))
						.setOnClickListener(buttonListener);
			}
			bodyView.removeAllViews();
			bodyView.addView(infoView);
			break;
		case 3:
			// Tabs 3 and 4 open other screens instead of replacing the body, and the tab stays
			// highlighted afterwards.
			tabRoomBtn.setImageResource(R.drawable.tag_room);
			Intent intent = new Intent(this, DetailRoomActivity.class);
			// This extra key is xiaoquID, spelled differently from the xiaoquId sent to
			// DetailBookListActivity.
			intent.putExtra("xiaoquID", xiaoquid);
			startActivity(intent);
			break;
		case 4:
			tabDiscountBtn.setImageResource(R.drawable.tag_discount);
			Intent intent2 = new Intent(this, WebGroupActivity.class);
			// The coupon page is a web page with the estate id appended to the URL.
			intent2.putExtra("url", "http://www.estate-app.example/mobile.php?do=coupons&id="
					+ xiaoquid);
			intent2.putExtra("title", "优惠券");
			startActivity(intent2);
			break;
		}
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// Runs on LoadMainTask's background thread and starts with a fresh map. Keys are put in
		// order, so the first missing or mistyped JSON field stops parsing and leaves the later
		// keys, mListItem and albumUrls unset.
		data = new HashMap<String, Object>();
		// The response is expected as a JSON object with details, 360List and picList arrays.
		String jsonStr = WebTools
				.getDataByHttpClient("http://api2.estate-app.example:82/getDetails?ID="
						+ xiaoquid);
		Log.i("DetailGroupActivity", "id:" + xiaoquid);
		try {
			JSONObject result = new JSONObject(jsonStr);
			JSONArray detailList = result.getJSONArray("details");
			// Only the first entry of details is used.
			JSONObject obj = detailList.getJSONObject(0);

			data.put("strType", obj.getString("typename"));
			data.put("strTime", obj.getString("kaipandate"));
			// viewnum, salepricenum, 360num, customers and tagid are stored as Integer, dateline
			// as Long, and area, lat and lng as Double; the casts elsewhere depend on these types.
			data.put("strScanNum", obj.getInt("viewnum"));
			data.put("strPrice", obj.getInt("salepricenum"));
			data.put("strTitle", obj.getString("title"));
			data.put("360num", obj.getInt("360num"));
			data.put("telephone", obj.getString("telephone"));
			data.put("other", obj.getString("other"));
			data.put("parking", obj.getString("parking"));
			data.put("message", obj.getString("message"));
			data
					.put("subject", obj
							.getString("subject"));
			data.put("dateline", obj.getLong("dateline"));
			data.put("green", obj.getString("green"));
			data.put("customers", obj.getInt("customers"));
			data.put("shopping", obj.getString("shopping"));
			data.put("food", obj.getString("food"));
			data.put("bus", obj.getString("bus"));
			data.put("school", obj.getString("school"));
			data.put("company", obj.getString("company"));
			data.put("address", obj.getString("address"));
			data.put("bank", obj.getString("bank"));
			data.put("metro", obj.getString("metro"));
			data.put("hospital", obj.getString("hospital"));
			data.put("developer", obj.getString("developer"));
			data.put("companyfee", obj.getString("companyfee"));
			data.put("capacity", obj.getString("capacity"));
			data.put("area", obj.getDouble("area"));
			data.put("lat", obj.getDouble("lat"));
			data.put("lng", obj.getDouble("lng"));
			data.put("tagid", obj.getInt("tagid"));
			// 获取房源图片
			String picUrl = obj.getString("filepath");
			xiaoquImagePath = picUrl;
			// 获取本地图片文件
			try {
				// The picture is cached under /sdcard/estate/, read back through the content
				// resolver and passed through getRoundedCornerBitmap with 20f.
				Uri uri = FilesTool.cacheFile(picUrl, "/sdcard/estate/");
				InputStream is = getContentResolver().openInputStream(uri);
				xiaoquBMP = BitmapFactory.decodeStream(is);
				is.close();
				xiaoquBMP = WebTools.getRoundedCornerBitmap(xiaoquBMP, 20f);
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the cache entry for this path is cleared through deleteCache, the
				// error is reported, and the default avatar takes the picture's place.
				FilesTool.deleteCache(picUrl, "/sdcard/estate/");
				MobclickAgent.reportError(DetailGroupActivity.this, e
						.getMessage()
						+ "picPath:" + picUrl);
				xiaoquBMP = defaultAvatar;
			}
			// 获取360列表信息
			JSONArray see360List = result.getJSONArray("360List");
			mListItem = new ArrayList<Map<String, Object>>();
			int num = see360List.length();
			for (int i = 0; i < num; i++) {
				JSONObject temp = see360List.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				// 获取图片文件
				String path = "";
				if (temp.getString("pic") != null
						&& !temp.getString("pic").trim().equals("")) {
					path = temp.getString("pic");
				}
				Bitmap bm = null;
				try {
					Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
					InputStream is = getContentResolver().openInputStream(uri);
					Bitmap tempBMP = BitmapFactory.decodeStream(is);
					is.close();
					// Each thumbnail is scaled to 100 by 100 before rounding, and the full-size
					// decode is then recycled to free its pixels.
					bm = Bitmap.createScaledBitmap(tempBMP, 100, 100, true);
					bm = WebTools.getRoundedCornerBitmap(bm, 10f);
					tempBMP.recycle();
				} catch (Exception ex) {
					ex.printStackTrace();
					FilesTool.deleteCache(path, "/sdcard/estate/");
					// The fallback is the shared default avatar, rounded with 10f like a loaded
					// thumbnail.
					bm = defaultAvatar;
					bm = WebTools.getRoundedCornerBitmap(bm, 10f);
					MobclickAgent.reportError(DetailGroupActivity.this, ex
							.getMessage()
							+ "picPath:" + path);
				}
				item.put("listImage", bm);
				item.put("listTitle", temp.getString("xiaoquname"));
				item.put("listContent", temp.getString("discription"));
				item.put("link360", temp.getString("xmlpath"));
				mListItem.add(item);
			}
			// 获取照片墙
			JSONArray picList = result.getJSONArray("picList");
			int pNum = picList.length();
			// The array length equals the picList count; no photos gives an empty array.
			albumUrls = new String[pNum];
			for (int i = 0; i < pNum; i++) {
				JSONObject temp = picList.getJSONObject(i);
				albumUrls[i] = temp.getString("filepath");
			}

		} catch (Exception e) {
			// Errors are only logged and reported. If albumUrls or a needed field is left unset,
			// onPostExecute throws inside its try and closes the screen.
			e.printStackTrace();
			MobclickAgent.reportError(DetailGroupActivity.this, e.getMessage());
		}
	}

	// 打电话提示框
	private AlertDialog showDialog = null;

	private void showPhoneView() {
		// The field keeps the dialog so the click handler can dismiss it.
		showDialog = new AlertDialog.Builder(this).setMessage("         拨打电话")
				.setPositiveButton("取消", null).setNegativeButton(
						(String) data.get("telephone"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The negative button is labelled with the phone number and opens
								// the dialer with a tel: URI; the positive button only closes the
								// dialog.
								Intent intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ data
														.get("telephone")));
								startActivity(intent);
								showDialog.dismiss();
							}
						}).show();
	}

	// 分享提示框
	private void showShareView() {
		// Both share buttons start ShareActivity with the same message and image path and differ
		// only in the type extra, 2 or 1.
		View entryView = LayoutInflater.from(this).inflate(
				R.layout.share_dialog, null);
		Button btnMsg = (Button) entryView.findViewById(R.id.btnTenxun);
		btnMsg.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DetailGroupActivity.this,
						ShareActivity.class);
				intent.putExtra("type", 2);
				String msg = "我正在使用 @示例房产 android版 http://www.estate-app.example 浏览" + xiaoquName
						+ "，随时随地看到楼盘实景。";
				intent.putExtra("message", msg);
				intent.putExtra("imgPath", xiaoquImagePath);
				startActivity(intent);
				showDialog.dismiss();
			}
		});
		Button btnXinlang = (Button) entryView.findViewById(R.id.btnXinlang);
		btnXinlang.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DetailGroupActivity.this,
						ShareActivity.class);
				intent.putExtra("type", 1);
				String msg = "我正在使用 @示例房产 android版 http://www.estate-app.example 浏览" + xiaoquName
						+ "，随时随地看到楼盘实景。";
				intent.putExtra("message", msg);
				intent.putExtra("imgPath", xiaoquImagePath);
				startActivity(intent);
				showDialog.dismiss();
			}
		});
		Button btnCancel = (Button) entryView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showDialog.dismiss();
			}
		});
		// Kept in showDialog so the button handlers can dismiss it; showPhoneView uses the same
		// field, so each dialog replaces the other's reference.
		showDialog = new AlertDialog.Builder(this).setView(entryView).show();
	}

	/**
	 * 控件加载异步类
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, String> {

		public LoadMainTask() {
			super();
		}

		@Override
		protected String doInBackground(Object... params) {
			// 获取详情数据和收藏列表
			getData();
			Properties settings = FilesTool.load(DetailGroupActivity.this);
			if (settings != null
					&& settings.getProperty("collectData") != null) {
				String jsStr = (String) settings.get("collectData");
				try {
					JSONObject jsResult = new JSONObject(jsStr);
					collectList = FilesTool.jsToList(jsResult);
				} catch (JSONException e) {
					MobclickAgent.reportError(DetailGroupActivity.this, e
							.getMessage());
					e.printStackTrace();
				}
			}
			// onPostExecute does not read the returned value.
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			// Runs on the UI thread. All steps share one try, so any missing value ends the screen
			// with a toast.
			try {
				// 初始化控件内容
				int id = 0;
				int num = albumUrls.length;

				// The photo count picks a badge drawable and wraps every 11: 3 photos gives
				// flag360_3, 11 gives no badge, and 13 gives flag360_2.
				switch (num % 11) {
				case 0:
					id = 0;
					break;
				case 1:
					id = R.drawable.flag360_1;
					break;
				case 2:
					id = R.drawable.flag360_2;
					break;
				case 3:
					id = R.drawable.flag360_3;
					break;
				case 4:
					id = R.drawable.flag360_4;
					break;
				case 5:
					id = R.drawable.flag360_5;
					break;
				case 6:
					id = R.drawable.flag360_6;
					break;
				case 7:
					id = R.drawable.flag360_7;
					break;
				case 8:
					id = R.drawable.flag360_8;
					break;
				case 9:
					id = R.drawable.flag360_9;
					break;
				case 10:
					id = R.drawable.flag360_10;
					break;
				}
				// Without a badge, the picture is the image itself; with one, the picture becomes
				// the background and the badge is drawn over it.
				if (id == 0) {
					xiaoquImage.setImageBitmap(xiaoquBMP);
				} else {
					xiaoquImage.setBackgroundDrawable(new BitmapDrawable(
							xiaoquBMP));
					xiaoquImage.setImageResource(id);
				}
				tvHouseType.setText((String) data.get("strType"));
				tvHouseTime.setText((String) data.get("strTime"));
				tvScanCount.setText(data.get("strScanNum") + "次");
				// A price of 0 or less shows 待定; for example 12000 shows "12000元".
				int price = (Integer) data.get("strPrice");
				tvHousePrice.setText(price > 0 ? price + "元" : "待定");
				tvTitle.setText(xiaoquName);

				// The estate counts as collected when any saved entry has the same xiaoquid.
				if (collectList != null && collectList.size() > 0) {
					for (int i = 0; i < collectList.size(); i++) {
						if (xiaoquid == (Integer) collectList.get(i).get(
								"xiaoquid")) {
							isCollected = true;
						}
					}
				}
				if (isCollected) {
					collectBtn.setText("已收藏");
					collectBtn.setEnabled(false);
					collectBtn.setBackgroundResource(R.drawable.read_b);
				}
				// Shows the tab in flag, which onCreate set to 1.
				showView();
			} catch (Exception e) {
				// jsonException、nullpointException
				e.printStackTrace();
				Toast.makeText(DetailGroupActivity.this, "网络链接超时，请稍后重新浏览！",
						Toast.LENGTH_SHORT).show();
				MobclickAgent
						.reportError(DetailGroupActivity.this, e.getMessage());
				DetailGroupActivity.this.finish();
			}
			// Also runs after the catch, so the spinner is removed and the buttons re-enabled even
			// while the screen finishes.
			removeLoadingDialog();
		}
	}

	/**
	 * 360图像列表适配器
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The count comes straight from mListItem; ListView counts the header view, when there is
		 * one, on its own.
		 */
		public int getCount() {
			return mListItem.size();
		}

		/**
		 * Rows read mListItem directly by position, so getItem and getItemId return placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			try {
				// A row is inflated when there is nothing to recycle or the recycled row has no
				// holder tag.
				if (convertView == null || convertView.getTag() == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item, null);
					holder.listImage = (ImageView) convertView
							.findViewById(R.id.listImage);

					// Thumbnail size depends on width: 480 or more gets 103x106, 241 to 479 gets
					// 68x70, and 240 or less gets 64x60, each stretched with FIT_XY.
					if (winWidth >= 480) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
								103, 106);
						lpContainer.setMargins(5, 5, 3, 5);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					} else if (winWidth > 240 && winWidth < 480) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
								68, 70);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					} else if (winWidth <= 240) {
						LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
								64, 60);
						lpContainer.setMargins(4, 4, 4, 4);
						holder.listImage.setLayoutParams(lpContainer);
						holder.listImage.setScaleType(ScaleType.FIT_XY);
					}

					holder.title = (TextView) convertView
							.findViewById(R.id.listTittle);
					holder.content = (TextView) convertView
							.findViewById(R.id.listContent);
					holder.price = (TextView) convertView
							.findViewById(R.id.listDate);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Bitmap listBMP = (Bitmap) mListItem.get(position).get(
						"listImage");
				// The thumbnail is drawn as the background, with the flag360_none overlay on top.
				holder.listImage
						.setBackgroundDrawable(new BitmapDrawable(listBMP));
				holder.listImage.setImageResource(R.drawable.flag360_none);
				String title = (String) mListItem.get(position)
						.get("listTitle");
				// Titles longer than 8 characters are cut: a 10-character title shows its first 8
				// plus "...".
				if (title.length() > 8)
					title = title.substring(0, 8) + "...";
				holder.title.setText(title);
				String content = (String) mListItem.get(position).get(
						"listContent");
				// Content is cut the same way at 42 characters.
				if (content.length() > 42)
					content = content.substring(0, 42) + "...";
				holder.content.setText(content);
				// The date view is cleared because these entries carry no date.
				holder.price.setText("");
			} catch (Exception e) {
				// Errors are logged and reported, and the row is returned as far as it was filled.
				Log.i(TAG, "getView::" + e.getMessage());
				MobclickAgent.reportError(DetailGroupActivity.this, e
						.getMessage());
			}
			return convertView;
		}

	}

	/**
	 * Stored as the row's tag so a recycled row reuses its views without calling findViewById
	 * again.
	 */
	public final class ViewHolder {
		public ImageView listImage;
		public TextView title;
		public TextView content;
		public TextView price;
	}

	/**
	 * 控件点击事件处理
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		// Handles views from both the main layout and the info layout, telling them apart by id.
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回
			case R.id.backBtn:
				finish();
				break;
			// 分享
			case R.id.commentBtn:
				showShareView();
				break;
			// 显示大图
			case R.id.houseImage:
				Intent intent3 = new Intent(DetailGroupActivity.this,
						DetailGallery.class);
				intent3.putExtra("imgUrls", albumUrls);
				startActivity(intent3);
				break;
			// 收藏
			case R.id.collectBtn:
				// The saved entry takes its list fields from the extras that started this screen,
				// not from the parsed data; absent extras become null or 0.
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("xiaoquName", xiaoquName);
				item.put("xiaoquid", xiaoquid);
				item.put("listImagePath", getIntent().getStringExtra(
						"listImagePath"));
				item.put("listContent", getIntent().getStringExtra(
						"listContent"));
				item.put("listDate", getIntent().getIntExtra("listDate", 0));
				item.put("360num", getIntent().getIntExtra("360num", 0));
				item.put("salestatus", getIntent().getIntExtra("salestatus", 0));
				item.put("lat", getIntent().getDoubleExtra("lat", 0));
				item.put("lng", getIntent().getDoubleExtra("lng", 0));

				if (collectList == null) {
					collectList = new ArrayList<Map<String, Object>>();
				}
				collectList.add(item);
				// The new entry is appended to the in-memory list before saving. The button
				// changes to its collected state only when saveData reports success; on a
				// failure the entry is taken out again, so a retry does not add it twice.
				boolean isDone = FilesTool.saveData(DetailGroupActivity.this,
						collectList);
				if (isDone) {
					isCollected = true;
					collectBtn.setText("已收藏");
					collectBtn.setEnabled(false);
					collectBtn.setBackgroundResource(R.drawable.read_b);
				} else {
					collectList.remove(item);
				}
				break;
			// 价格走势
			case R.id.priceBtn:
				Intent intent2 = new Intent(DetailGroupActivity.this,
						WebGroupActivity.class);
				intent2.putExtra("url",
						"http://www.estate-app.example/communitychart.php?id=" + xiaoquid);
				intent2.putExtra("title", "价格走势");
				startActivity(intent2);
				break;

			// 切换弹出不同Tab的View
			case R.id.see360Btn:
				flag = 1;
				showView();
				break;
			case R.id.infoBtn:
				flag = 2;
				showView();
				break;
			case R.id.roomBtn:
				flag = 3;
				showView();
				break;
			case R.id.discountBtn:
				flag = 4;
				showView();
				break;

			// 户型
			case R.id.imgv_housebook:
				Intent intent = new Intent(DetailGroupActivity.this,
						DetailBookListActivity.class);
				intent.putExtra("title", xiaoquName);
				intent.putExtra("xiaoquId", xiaoquid);
				startActivity(intent);
				break;
			// 电话
			case R.id.imgv_housephone:
				showPhoneView();
				break;
			// 地图
			case R.id.imgv_housemap:
			// The bottom map button and the info view's map button share this path.
			case R.id.infoMap:
				// 检查手机是否支持google地图
				try {
					// The map screen opens only if the Google Maps library class loads; otherwise
					// a toast is shown and the break leaves the switch.
					Class.forName("com.google.android.maps.MapActivity");
				} catch (Exception e) {
					Toast.makeText(DetailGroupActivity.this, "抱歉，你的手机不支持google地图功能！",
							Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent1 = new Intent(DetailGroupActivity.this,
						MapGroupActivity.class);
				intent1.putExtra("latitude", (Double) data.get("lat"));
				intent1.putExtra("longitude", (Double) data.get("lng"));
				intent1.putExtra("locationName", xiaoquName);
				startActivity(intent1);
				break;
			case R.id.infoPhone:
				showPhoneView();
				break;

			// 评论
			case R.id.imgv_houseshare:
				Intent intentPL = new Intent(DetailGroupActivity.this,
						WebGroupActivity.class);
				intentPL.putExtra("url",
						"http://www.estate-app.example/mobile.php?do=commentaj&idtype=xiaoquid&id="
								+ xiaoquid);
				intentPL.putExtra("title", "评论");
				startActivity(intentPL);
				break;
			case R.id.imgv_housemore:
				Intent intentmore = new Intent(DetailGroupActivity.this,
						MoreActivity.class);
				// tagid, price and area per household come from data; for example, an area of
				// 50000.0 over 400 customers sends 125.0.
				intentmore.putExtra("tagid", (Integer) data.get("tagid"));
				intentmore.putExtra("xiaoquid", xiaoquid);
				intentmore.putExtra("price", (Integer) data.get("strPrice"));
				intentmore.putExtra("area", (Double) data.get("area")
						/ (Integer) data.get("customers"));
				startActivity(intentmore);
				break;
			}
		}
	};

	/**
	 * Saved collection entries; loaded in doInBackground and added to by the collect button.
	 */
	private ArrayList<Map<String, Object>> collectList;

	/**
	 * Set when this estate is found in collectList or saved to it, and keeps collectBtn disabled.
	 */
	private boolean isCollected = false;

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// This repeats showView's header test. With the header at position 0, a tap at
			// position 2 opens mListItem item 1 and a tap on the header does nothing.
			if ((Integer) data.get("360num") <= 0) {
				// 列表带有表头，位置需减一
				if (position > 0) {
					Intent intent = new Intent(DetailGroupActivity.this,
							See360Activity.class);
					intent.putExtra("urlRoot", (String) mListItem.get(position - 1)
							.get("link360"));
					startActivity(intent);
				}

			} else {
				Intent intent = new Intent(DetailGroupActivity.this,
						See360Activity.class);
				intent.putExtra("urlRoot", (String) mListItem.get(position).get(
						"link360"));
				startActivity(intent);
			}

		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Starts session tracking for the analytics agent, paired with the onPause call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
