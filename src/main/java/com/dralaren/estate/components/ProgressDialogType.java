package com.dralaren.estate.components;

/**
 * 动画的类型常量
 */
public class ProgressDialogType {
	// 普通类型
	public static final int COMMONTYPE = 10;
	// 加粗圈圈环绕类型
	public static final int BOLDCIRCLETYPE = 11;
	// 矩形圈旋转类型
	public static final int RECTCIRCLETYPE = 12;
	// 智能机类型
	public static final int SMARTTYPE = 13;
}
