/*
 * Starts a payment through the Tencent OpenSDK using order extras from the launching Intent.
 * onCreate wipes WechatSharedPreferences, starts the loading animation, stores the juhe_* and
 * native_* extras, and sets WechatConstants.SCREEN_TYPE and WECHAT_APPID. payToNative then builds
 * a PayReq from the store, sends it and finishes. This class broadcasts no payment result; only
 * Back, or a new launch while an order is stored, sends a cancel to the caller's package.
 */
package com.hx.jhpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.hx.jhpay.common.WechatConstants;
import com.hx.jhpay.tool.WechatSharedPreferences;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatPayTencentActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wechat_pay);
        Log.e("支付插件测试", "onCreate");
        initData();
        initView();
            Log.e("支付插件", "onCreate+getIntent().getExtras():"+getIntent().getExtras());
        // With no extras the activity just finishes and nothing is broadcast.
        if(getIntent().getExtras()!=null){
            getOrderData();
            payToNative();
        }else{
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A stored juhe_packageName means an order from an earlier launch is still pending.
        // cancelPay answers the caller of the first Intent, because getIntent() is never replaced.
        if(WechatSharedPreferences.getInstance(this).contains("juhe_packageName")){
            cancelPay("已经有支付操作正在进行中，请先完成上次的支付操作");
        }
    }
    private void initData(){
        WechatSharedPreferences.getInstance(this).clearkeys();
    }
    private void initView() {
        ImageView imageView = findViewById(R.id.image_safety);
        // The background of image_safety must be an AnimationDrawable, or the cast throws.
        AnimationDrawable mAnim = (AnimationDrawable) imageView.getBackground();
        mAnim.start();
    }
    public void getOrderData(){
        String juhePayType=getIntent().getStringExtra("juhe_pay_channel_type");
        String packageName=getIntent().getStringExtra("juhe_packageName");
        String orderId=getIntent().getStringExtra("juhe_orderId");
        String    screenType=getIntent().getStringExtra("juhe_screentype");
        WechatSharedPreferences.getInstance(this).saveKey("juhe_pay_channel_type",juhePayType);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_packageName",packageName);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_orderId",orderId);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_screentype",screenType);
        // Throws NumberFormatException unless juhe_screentype is a decimal integer string,
        // stopping onCreate before payToNative.
        WechatConstants.SCREEN_TYPE=Integer.parseInt(screenType);
        String appId=getIntent().getStringExtra("native_appId");
        String partnerId=getIntent().getStringExtra("native_partnerId");
        String prepayId=getIntent().getStringExtra("native_prepayId");
        String packageValue=getIntent().getStringExtra("native_packageValue");
        String nonceStr=getIntent().getStringExtra("native_nonceStr");
        String  timeStamp=getIntent().getStringExtra("native_timeStamp");
        String sign=getIntent().getStringExtra("native_sign");
        // payToNative registers with this static, so getOrderData must run first; otherwise
        // registration uses whatever value the static held before.
        WechatConstants.WECHAT_APPID=appId;
        WechatSharedPreferences.getInstance(this).saveKey("native_appId",appId);
        WechatSharedPreferences.getInstance(this).saveKey("native_partnerId",partnerId);
        WechatSharedPreferences.getInstance(this).saveKey("native_prepayId",prepayId);
        WechatSharedPreferences.getInstance(this).saveKey("native_packageValue",packageValue);
        WechatSharedPreferences.getInstance(this).saveKey("native_nonceStr",nonceStr);
        WechatSharedPreferences.getInstance(this).saveKey("native_timeStamp",timeStamp);
        WechatSharedPreferences.getInstance(this).saveKey("native_sign",sign);
    }
    //原生支付
    private void payToNative(){
        Log.e("支付插件", "payToNative");
        // The app id passed here is null; registerApp on the next line supplies the id taken from
        // the order.
        IWXAPI msgApi=WXAPIFactory.createWXAPI(this,null);
        msgApi.registerApp(WechatConstants.WECHAT_APPID);
        PayReq req = new PayReq();
        // Each PayReq field is read back from the store under the key getOrderData wrote, so the
        // request mirrors the native_* extras.
        req.appId=WechatSharedPreferences.getInstance(this).loadKey("native_appId");
        req.partnerId=WechatSharedPreferences.getInstance(this).loadKey("native_partnerId");
        req.prepayId=WechatSharedPreferences.getInstance(this).loadKey("native_prepayId");
        req.packageValue=WechatSharedPreferences.getInstance(this).loadKey("native_packageValue");
        req.nonceStr=WechatSharedPreferences.getInstance(this).loadKey("native_nonceStr");
        req.timeStamp=WechatSharedPreferences.getInstance(this).loadKey("native_timeStamp");
        req.sign=WechatSharedPreferences.getInstance(this).loadKey("native_sign");
        msgApi.sendReq(req);
        // The activity finishes right after sending. The stored keys and SCREEN_TYPE keep their
        // values until the next launch's initData wipes the store.
        finish();
    }
    //取消支付
    private void cancelPay(String errmsg){
        Intent mIntent=new Intent();
        String   orderId=getIntent().getStringExtra("juhe_orderId");
        String    packageName=getIntent().getStringExtra("juhe_packageName");
        mIntent.setAction(packageName + "." + WechatConstants.PAY_ACTION);
        mIntent.setPackage(packageName);
        mIntent.putExtra("return_orderid", orderId);
        mIntent.putExtra("return_packagename", packageName);
        mIntent.putExtra("return_code", WechatConstants.RESULT_CANCEL);
        mIntent.putExtra("return_errcode", WechatConstants.RESULT_CANCEL);
        mIntent.putExtra("return_errmsg", errmsg);
        sendBroadcast(mIntent);
        finish();
        // Kills the process after the broadcast has been sent, so the caller still receives the
        // cancel.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first; cancelPay then reports an empty-message
        // cancel and ends the process.
        super.onBackPressed();
        cancelPay("");
    }
}
