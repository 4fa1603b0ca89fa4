/*
 * Wraps the app's private preferences file "jhpay" as string keys and values. Every getInstance
 * call wraps that same file, so all instances read and write one shared set of entries.
 */
package com.hx.jhpay.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存正在进行的支付信息，进程结束后仍然保留
 */
public class WechatSharedPreferences {

	private final SharedPreferences preferences;

	private WechatSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	// 系统已缓存同名的首选项对象，每次取用即可
	public static WechatSharedPreferences getInstance(Context context) {
		return new WechatSharedPreferences(context.getApplicationContext().getSharedPreferences("jhpay", Context.MODE_PRIVATE));
	}

	public void saveKey(String key, String value) {
		// commit writes synchronously, so the entry is already stored when saveKey returns; its
		// boolean result is not checked.
		preferences.edit().putString(key, value).commit();
	}

	public String loadKey(String key) {
		// Gives null for a key that was never saved or was removed by clearkeys.
		return preferences.getString(key, null);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public void clearkeys() {
		preferences.edit().clear().commit();
	}
}
