package com.dralaren.estate.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dralaren.estate.R;
import com.dralaren.estate.utils.MyApplication;

/**
 * 工厂方法产生ProgressDialog
 */
public class MyProgressDialog {

	private static MyProgressDialog uniqueInstance = new MyProgressDialog();

	private Context ctxOfActivity = null;
	private int type = 0;

	private Dialog myProgressDialog = null;
	
	private MyApplication myApp;
	private AnimationDrawable mAnimation;

	public static MyProgressDialog getMyProgressDialog() {
		return uniqueInstance;
	}

	/**
	 * 获取加载对话框
	 * 
	 * @param ctx
	 *            对应的Activity上下文
	 * @param progressDialogType
	 *            对话框动画类型
	 * @return Dialog
	 */
	public Dialog getProgressDialog(Context ctx, int progressDialogType) {
		myApp = (MyApplication) ((Activity)ctx).getApplication();
		if (this.ctxOfActivity == null || this.type == 0) {
			this.ctxOfActivity = ctx;
			type = progressDialogType;
			initDialog();
		} else {
			this.ctxOfActivity = ctx;
			type = progressDialogType;
			initDialog();
		}
		return myProgressDialog;
	}

	/**
	 * 内部方法,初始化动画对话框
	 */
	private void initDialog() {
		if (this.type == 0 || this.ctxOfActivity == null)
			return;
		switch (this.type) {
		case ProgressDialogType.COMMONTYPE:
			// 普通类型
			ProgressDialog temp = new ProgressDialog(this.ctxOfActivity);
			temp.setMessage("加载中，请稍后 . . .");
			myProgressDialog = temp;
			break;
		case ProgressDialogType.BOLDCIRCLETYPE:
			// 粗线圈旋转类型
			View entryView0 = LayoutInflater.from(this.ctxOfActivity).inflate(
					R.layout.progressdialog_boldcircle, null);
			ImageView loadingView0 = (ImageView) entryView0
					.findViewById(R.id.circleImage);
			loadingView0.setImageResource(R.drawable.progressdialog_boldcircle);
			Animation anim0 = AnimationUtils.loadAnimation(this.ctxOfActivity,
					R.anim.boldcircle_rotate);
			LinearInterpolator lir0 = new LinearInterpolator();
			anim0.setInterpolator(lir0);
			anim0.setRepeatCount(Animation.INFINITE);
			loadingView0.startAnimation(anim0);
			Dialog temp0 = new AlertDialog.Builder(this.ctxOfActivity).setView(
					entryView0).show();
			WindowManager.LayoutParams windowParams0 = temp0.getWindow()
					.getAttributes();
			windowParams0.width = (int) (myApp.getWinWidth() * 260 / 480.0);
			windowParams0.height = (int) (myApp.getWinWidth() * 336 / 480.0);
			temp0.getWindow().setAttributes(windowParams0);
			myProgressDialog = temp0;
			break;
		case ProgressDialogType.RECTCIRCLETYPE:
			// 逐帧动画类型
			View entryView1 = LayoutInflater.from(this.ctxOfActivity).inflate(
					R.layout.progressdialog_smart, null);
			ImageView loadingView1 = (ImageView) entryView1
					.findViewById(R.id.circleImage);
			BitmapDrawable[] loadingImages = myApp.getLoudingFrames(ProgressDialogType.RECTCIRCLETYPE);
	        if (mAnimation != null) {
	            mAnimation.stop();
	            mAnimation = null;
	        }
	        mAnimation = new AnimationDrawable();
	        for (int i = 0; i < loadingImages.length; i++) {
	            mAnimation.addFrame(loadingImages[i], 100);
	        }
	        loadingView1.setBackgroundDrawable(mAnimation);
	        mAnimation.setOneShot(false);
			Dialog temp1 = new AlertDialog.Builder(this.ctxOfActivity).setView(
					entryView1).show();
			WindowManager.LayoutParams windowParams1 = temp1.getWindow()
					.getAttributes();
			windowParams1.width = (int) (myApp.getWinWidth() * 180 / 480.0);
			windowParams1.height = (int) (myApp.getWinWidth() * 260 / 480.0);
			temp1.getWindow().setAttributes(windowParams1);
			myProgressDialog = temp1;
			Handler objHandler = new Handler();
	        objHandler.postDelayed(new Runnable() {                
	            public void run() {
	                mAnimation.start();
	            }
	        }, 100);
			break;
		case ProgressDialogType.SMARTTYPE:
			// 智能机逐帧动画类型
			View entryView2 = LayoutInflater.from(this.ctxOfActivity).inflate(
					R.layout.progressdialog_smart, null);
			ImageView loadingView2 = (ImageView) entryView2
					.findViewById(R.id.circleImage);
			BitmapDrawable[] loadingImages2 = myApp.getLoudingFrames(ProgressDialogType.SMARTTYPE);
	        if (mAnimation != null) {
	            mAnimation.stop();
	            mAnimation = null;
	        }
	        mAnimation = new AnimationDrawable();
	        for (int i = 0; i < loadingImages2.length; i++) {
	            mAnimation.addFrame(loadingImages2[i], 100);
	        }
	        loadingView2.setBackgroundDrawable(mAnimation);
	        mAnimation.setOneShot(false);
			Dialog temp2 = new AlertDialog.Builder(this.ctxOfActivity).setView(
					entryView2).show();
			WindowManager.LayoutParams windowParams2 = temp2.getWindow()
					.getAttributes();
			windowParams2.width = (int) (myApp.getWinWidth() * 180 / 480.0);
			windowParams2.height = (int) (myApp.getWinWidth() * 260 / 480.0);
			temp2.getWindow().setAttributes(windowParams2);
			myProgressDialog = temp2;
			Handler objHandler2 = new Handler();
	        objHandler2.postDelayed(new Runnable() {                
	            public void run() {
	                mAnimation.start();
	            }
	        }, 100);
			break;
		}
	}
}
