/*
 * Shared result codes, broadcast action suffix and mutable settings; the pay entry activity resets
 * WECHAT_APPID and SCREEN_TYPE after sending a result.
 */
package com.hx.jhpay.common;

/**
 * 定义一些公共的常量
 */
public class WechatConstants {

	//微信appid
	public static String WECHAT_APPID = "";
	
	// 成功
	public static final String RESULT_SUCCESS = "00";
	// 失败
	public static final String RESULT_FAIL = "01";
	// 取消
	public static final String RESULT_CANCEL = "02";
	// 未知
	public static final String RESULT_UNKNOW = "03";
	
	// 支付回调action
	public static final String PAY_ACTION = "com.hx.wechat.pay.recive";

	public static int SCREEN_TYPE = 0;

}
