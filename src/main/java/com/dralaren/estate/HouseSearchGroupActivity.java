/*
 * Collects search filters (city, district, business area, average price and room type) by
 * launching FieldSelectActivity for each one and keeping the returned id and label, then sends
 * them with a name keyword to SearchResultActivity. One click listener dispatches on view id, and
 * each picker uses its own request code from 10 to 50. onActivityResult matches that request code
 * together with result code 100. City, area and town form a chain: setting one resets the levels
 * below it to 0 with the label 全部. A lower picker opens only once its parent id is above 0.
 */
package com.dralaren.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;

public class HouseSearchGroupActivity extends Activity{
	private Button searchBtn,cityBtn,areaBtn,townBtn,priceBtn,roomTypeBtn;//按钮
	
	private EditText xiaoquName;
	
	/**
	 * Selected filter ids. Area and town use 0 for no selection; price and roomType stay at the
	 * int default 0 until their picker returns.
	 */
	private int cityId = 0,areaId = 0,townId = 0,price , roomType;
	
	private String	keyword = null;//小区名称关键字
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
		setContentView(R.layout.search);
		
		initMainView();
	}
	
	
	/**
	 * 初始化页面构件
	 */
	private void initMainView() {
		searchBtn = (Button)this.findViewById(R.id.searchBtn);
		cityBtn = (Button)this.findViewById(R.id.cityName);
		
		areaBtn = (Button)this.findViewById(R.id.areaName);
		
		townBtn = (Button)findViewById(R.id.townName);
		
		priceBtn = (Button)findViewById(R.id.price);
		
		roomTypeBtn = (Button)findViewById(R.id.roomType);
		
		xiaoquName = (EditText)findViewById(R.id.xiaoquName);
		
		searchBtn.setOnClickListener(buttonListener);
		cityBtn.setOnClickListener(buttonListener);
		areaBtn.setOnClickListener(buttonListener);
		townBtn.setOnClickListener(buttonListener);
		priceBtn.setOnClickListener(buttonListener);
		roomTypeBtn.setOnClickListener(buttonListener);
		// Preselects city 7 without changing cityBtn's text, so the area picker, which needs
		// cityId above 0, works before any city is chosen.
		cityId = 7;
	}
	
	/**
	 * 为构件指定监听器
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.searchBtn:
					// The keyword is read only when search is pressed, so the latest text is
					// always sent; every id goes out as currently stored, including 0 for an unset
					// area or town.
					HouseSearchGroupActivity.this.keyword = xiaoquName.getText().toString();
					
					Intent intent = new Intent(HouseSearchGroupActivity.this,SearchResultActivity.class);
					intent.putExtra("cityID", cityId);
					intent.putExtra("areaID", areaId);
					intent.putExtra("townID", townId);
					intent.putExtra("tprice", price);
					intent.putExtra("roomType", roomType);
					intent.putExtra("keyword",keyword);
					startActivity(intent);
					
					break;
				case R.id.cityName: {
					Intent intent0 = new Intent(HouseSearchGroupActivity.this,FieldSelectActivity.class);
					// The city picker always gets the fixed value 4 as cityID, not the current
					// cityId.
					intent0.putExtra("cityID", 4);
					intent0.putExtra("title", "城市");
					startActivityForResult(intent0,10);
					break;
				}
					
				case R.id.areaName:{
					if(cityId>0){
						Intent intent0 = new Intent(HouseSearchGroupActivity.this,FieldSelectActivity.class);
						intent0.putExtra("cityID", cityId);//当前城市ID
						intent0.putExtra("title", "区");
						intent0.putExtra("hasAll", 1);
						startActivityForResult(intent0,20);
					}
					
					break;
				}
				case R.id.townName:{
					// Opens only after an area is chosen. The area id goes under the same cityID
					// key the area picker uses for its parent. Choosing a new city resets areaId
					// to 0, which blocks this picker again.
					if(areaId>0){
						Intent intent0 = new Intent(HouseSearchGroupActivity.this,FieldSelectActivity.class);
						intent0.putExtra("cityID", areaId);//当前区域ID
						intent0.putExtra("title", "商圈");
						intent0.putExtra("hasAll", 1);
						startActivityForResult(intent0,30);
					}
					
					break;
				}
				case R.id.price:{
					Intent intent0 = new Intent(HouseSearchGroupActivity.this,FieldSelectActivity.class);
					// The price and room-type pickers are told apart by type 1 or 2 instead of a
					// parent id.
					intent0.putExtra("type", 1);
					intent0.putExtra("title", "均价");
					startActivityForResult(intent0,40);
					
					
					break;
				}
				case R.id.roomType:{
					Intent intent0 = new Intent(HouseSearchGroupActivity.this,FieldSelectActivity.class);
					intent0.putExtra("type", 2);
					intent0.putExtra("title", "房型");
					startActivityForResult(intent0,50);
					
					break;
				}
			}
		}
	};
	
	
	/**
	 * 设置城市
	 * @param cityID
	 * @param cityName
	 */
	private void setCity(int cityID,String cityName){
		this.cityId = cityID;
		this.cityBtn.setText(cityName);
		// Cascades: a new city clears the area, and setArea in turn clears the town, so a search
		// never carries child ids from an older city.
		this.setArea(0, "全部");
	}
	/**
	 * 设置区域
	 * @param areaID
	 * @param areaName
	 */
	private void setArea(int areaID,String areaName){
		this.areaId = areaID;
		this.areaBtn.setText(areaName);
		this.setTown(0, "全部");
	}
	/**
	 * 设置商圈
	 * @param townID
	 * @param townName
	 */
	private void setTown(int townID,String townName){
		this.townId = townID;
		this.townBtn.setText(townName);
	}
	
	private void setPrice(int price,String txt){
		this.price = price;
		this.priceBtn.setText(txt);
	}
	
	private void setRoomType(int roomType,String txt){
		this.roomType = roomType;
		this.roomTypeBtn.setText(txt);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 100 counts; any other result, such as a cancelled picker, leaves the
		// filters unchanged and data is never read. A missing fieldID reads as 0. For example,
		// request 20 with fieldID 12 sets areaId to 12 and resets townId to 0.
		if(requestCode==10 && resultCode==100){
			int idField = data.getIntExtra("fieldID", 0);
			String nameField = data.getStringExtra("fieldName");
			setCity(idField,nameField);
		}
		if(requestCode==20 && resultCode==100){
			int idField = data.getIntExtra("fieldID", 0);
			String nameField = data.getStringExtra("fieldName");
			setArea(idField, nameField);
		}
		if(requestCode==30 && resultCode==100){
			int idField = data.getIntExtra("fieldID", 0);
			String nameField = data.getStringExtra("fieldName");
			setTown(idField, nameField);
		}
		if(requestCode==40 && resultCode==100){
			// Price and room type come back under their own keys, tprice and roomType, while
			// fieldName still supplies the button label.
			int tprice = data.getIntExtra("tprice", 0);
			String nameField = data.getStringExtra("fieldName");
			setPrice(tprice,nameField);
		}
		if(requestCode==50 && resultCode==100){
			int rType = data.getIntExtra("roomType", 0);
			String nameField = data.getStringExtra("fieldName");
			setRoomType(rType,nameField);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * 反馈按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a confirmation dialog and returns true to consume the key. The activity
		// finishes only on 确定; 取消 just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//弹出退出确认框
			new AlertDialog.Builder(this)
			.setTitle("退出确认")
			.setMessage("是否确认退出天下楼盘吗?")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								finish();
						}
					}).setNegativeButton("取消", null).show();

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * 恢复时候的添加服务
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below so each visit to this screen is reported as a
		// session.
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
