package com.hx.jhpay.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存正在进行的支付信息，进程结束后仍然保留
 */
public class WechatSharedPreferences {

	private static WechatSharedPreferences instance;

	private final SharedPreferences preferences;

	private WechatSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static synchronized WechatSharedPreferences getInstance(Context context) {
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("jhpay", Context.MODE_PRIVATE);
		// 应用的首选项对象变了（新的Application）就重新创建
		if (instance == null || instance.preferences != preferences) {
			instance = new WechatSharedPreferences(preferences);
		}
		return instance;
	}

	public void saveKey(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String loadKey(String key) {
		return preferences.getString(key, null);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public void clearkeys() {
		preferences.edit().clear().commit();
	}
}
