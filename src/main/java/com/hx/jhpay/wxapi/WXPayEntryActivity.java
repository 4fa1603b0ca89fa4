/*
 * Receives WeChat pay callbacks and forwards the outcome to the calling app as a broadcast.
 * onCreate and onNewIntent both hand the incoming intent to the SDK, which then calls onResp.
 * onResp maps the SDK error code to a result code. sendPayResultByReceiver reads the order id and
 * package name saved in WechatSharedPreferences, broadcasts them, clears the stored keys and
 * shared settings, then ends the process.
 */
package com.hx.jhpay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.hx.jhpay.common.WechatConstants;
import com.hx.jhpay.tool.WechatSharedPreferences;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate with the stored appid; onNewIntent relies on it already existing.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 使用appid创建api
		api = WXAPIFactory.createWXAPI(this, WechatConstants.WECHAT_APPID);
		api.handleIntent(getIntent(), this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new callback.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	/**
	 * 对用户操作的处理
	 */
	@Override
	public void onReq(BaseReq req) {

	}
	/**
	 * 对支付结果作出处理，并把结果广播给调用方
	 * 0 成功
	 * -1 错误
	 * -2 用户取消
	 */
	@Override
	public void onResp(BaseResp resp) {
		int code = resp.errCode;
		
		if (code == BaseResp.ErrCode.ERR_OK) {
			sendPayResultByReceiver(WechatConstants.RESULT_SUCCESS,"","");
		} else if (code == BaseResp.ErrCode.ERR_COMM) {
			// Only the failure case fills return_errcode, with RESULT_FAIL; success and cancel
			// pass empty text.
			sendPayResultByReceiver(WechatConstants.RESULT_FAIL,WechatConstants.RESULT_FAIL,resp.errStr);
		} else if (code == BaseResp.ErrCode.ERR_USER_CANCEL) {
			sendPayResultByReceiver(WechatConstants.RESULT_CANCEL,"",resp.errStr);
		}
		
		
		
	}
	//发送支付结果广播。启动注册的调用方的receiver
	private void sendPayResultByReceiver(String return_code,String return_errCode,String return_errMsg){
		String orderId = WechatSharedPreferences.getInstance(WXPayEntryActivity.this).loadKey("juhe_orderId");
		String packageName = WechatSharedPreferences.getInstance(WXPayEntryActivity.this).loadKey("juhe_packageName");
		Intent mIntent = new Intent();
		// Action is the caller package plus the suffix, e.g.
		// com.example.app.com.hx.wechat.pay.recive, so each caller registers for its own action.
		mIntent.setAction(packageName+"."+WechatConstants.PAY_ACTION);
		if (packageName != null && packageName.length() > 0) {
			mIntent.setPackage(packageName);
		}
		mIntent.putExtra("return_orderid", orderId);
		mIntent.putExtra("return_packagename", packageName);
		mIntent.putExtra("return_code", return_code);
		mIntent.putExtra("return_errcode", return_errCode);
		mIntent.putExtra("return_errmsg", return_errMsg);
		// Keys are cleared only after orderId and packageName have been read above.
		WechatSharedPreferences.getInstance(WXPayEntryActivity.this).clearkeys();
		WechatConstants.WECHAT_APPID = "";
		WechatConstants.SCREEN_TYPE = 0;
		// The broadcast must go out before killProcess below, or it would never be sent.
		sendBroadcast(mIntent);
		finish();
		//杀死当前进程
		Process.killProcess(Process.myPid());
	}
}
