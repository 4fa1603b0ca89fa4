/*
 * Runs one payment through the IpaynowPlugin and reports the outcome to the calling app by
 * broadcast. onCreate wipes WechatSharedPreferences, starts the loading animation, copies the
 * launching Intent's order extras into that store, then builds the signed message from the store
 * and hands it to the plugin. The plugin calls onIpaynowTransResult, which broadcasts the codes to
 * the caller's package, clears the store and kills the process. Pressing Back, or a second launch
 * while an order is stored, broadcasts a cancel instead. WechatConstants.SCREEN_TYPE is shared
 * static state: it is set from the order and reset to 0 on the result path.
 */
package com.hx.jhpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.hx.jhpay.common.WechatConstants;
import com.hx.jhpay.tool.WechatSharedPreferences;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

/**
 * Implements ReceivePayResult so that payToIPayNow can register this instance with
 * setCallResultReceiver and get the outcome in onIpaynowTransResult.
 */
public class WechatPayActivity extends Activity implements ReceivePayResult{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_pay);
        // initData must run before getOrderData: it wipes the keys left by any earlier order, so
        // the store holds only this launch's extras.
        initData();
        initView();
        // With no extras there is no order to pay, so the activity closes without sending any
        // broadcast.
        if(getIntent().getExtras()!=null){
            getOrderData();
            payToIPayNow();
        }else{
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // juhe_packageName is in the store only after getOrderData has run, and only the result
        // path clears it, so a new Intent that arrives while an order is pending triggers a
        // cancel. cancelPay reads getIntent(), which still returns the first Intent because
        // setIntent is never called, so the cancel goes to the first caller.
        if(WechatSharedPreferences.getInstance(this).contains("juhe_packageName")){
            cancelPay("已经有支付操作正在进行中，请先完成上次的支付操作");
        }
    }

    private void initData(){
        WechatSharedPreferences.getInstance(this).clearkeys();
    }

    private void initView(){
        // The image_safety view's background must be an AnimationDrawable; otherwise the cast
        // throws ClassCastException.
        ImageView imageView=findViewById(R.id.image_safety);
        AnimationDrawable mAnim =(AnimationDrawable)imageView.getBackground();
        mAnim.start();
    }
    /**
     * Copies two groups of extras, each stored under its Intent key: juhe_* keys name the caller
     * and order for the reply, and ipaynow_* keys are the plugin's payment fields.
     */
    public void getOrderData(){
        String juhePayType=getIntent().getStringExtra("juhe_pay_channel_type");
        String packageName=getIntent().getStringExtra("juhe_packageName");
        String orderId=getIntent().getStringExtra("juhe_orderId");
        String  screenType=getIntent().getStringExtra("juhe_screentype");
        WechatSharedPreferences.getInstance(this).saveKey("juhe_pay_channel_type",juhePayType);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_packageName",packageName);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_orderId",orderId);
        WechatSharedPreferences.getInstance(this).saveKey("juhe_screentype",screenType);
        // juhe_screentype must be a decimal integer string; parseInt throws NumberFormatException
        // on null or other text, which aborts onCreate before any payment starts.
        WechatConstants.SCREEN_TYPE=Integer.parseInt(screenType);
        String appId=getIntent().getStringExtra("ipaynow_appId");
        String mhtOrderNo=getIntent().getStringExtra("ipaynow_mhtOrderNo");
        String mhtOrderName=getIntent().getStringExtra("ipaynow_mhtOrderName");
        String  mhtOrderAmt=getIntent().getStringExtra("ipaynow_mhtOrderAmt");
        String mhtOrderDetail=getIntent().getStringExtra("ipaynow_mhtOrderDetail");
        String  mhtOrderStartTime=getIntent().getStringExtra("ipaynow_mhtOrderStartTime");
        String notifyUrl=getIntent().getStringExtra("ipaynow_notifyUrl");
        String mhtOrderType=getIntent().getStringExtra("ipaynow_mhtOrderType");
        String mhtCurrencyType=getIntent().getStringExtra("ipaynow_mhtCurrencyType");
        String   mhtCharset=getIntent().getStringExtra("ipaynow_mhtCharset");
        String payChannelType=getIntent().getStringExtra("ipaynow_payChannelType");
        String msg=getIntent().getStringExtra("ipaynow_msg");
        String  mhtSignType=getIntent().getStringExtra("ipaynow_mhtSignType");
        String mhtSignature=getIntent().getStringExtra("ipaynow_mhtSignature");

        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_appId",appId);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderNo",mhtOrderNo);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderName",mhtOrderName);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderAmt",mhtOrderAmt);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderDetail",mhtOrderDetail);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderStartTime",mhtOrderStartTime);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_notifyUrl",notifyUrl);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtOrderType",mhtOrderType);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtCurrencyType",mhtCurrencyType);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtCharset",mhtCharset);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_payChannelType",payChannelType);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_msg",msg);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtSignType",mhtSignType);
        WechatSharedPreferences.getInstance(this).saveKey("ipaynow_mhtSignature",mhtSignature);
    }

    //通过 IpaynowPlugin 发起支付
    private void payToIPayNow(){
        IpaynowPlugin mIpaynowplugin = IpaynowPlugin.getInstance().init(this);
        mIpaynowplugin.unCkeckEnvironment();
        String msg=WechatSharedPreferences.getInstance(this).loadKey("ipaynow_msg");
        String mhtSignature=WechatSharedPreferences.getInstance(this).loadKey("ipaynow_mhtSignature");
        String mhtSignType=WechatSharedPreferences.getInstance(this).loadKey("ipaynow_mhtSignType");
        // Appends the signature fields to msg. For example, msg "a=1&b=2", mhtSignature "S" and
        // mhtSignType "T" give "a=1&b=2&mhtSignature=S&mhtSignType=T".
        String needcheckmsg=msg+"&mhtSignature="+mhtSignature+"&mhtSignType="+mhtSignType;
        // The receiver is set before pay is called, so the plugin knows where to deliver the
        // outcome.
        mIpaynowplugin.setCallResultReceiver(this).pay(needcheckmsg);
    }
    /**
     * Replies to the caller with RESULT_CANCEL in both return_code and return_errcode, plus the
     * given message. The action is the caller's package name, then ".", then PAY_ACTION, and
     * setPackage limits delivery to that package. Unlike the result path, it neither clears the
     * store nor resets SCREEN_TYPE.
     */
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
        // The broadcast is sent before the process is killed, so the reply goes out even though
        // nothing in this process runs afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override
    public void onIpaynowTransResult(ResponseParams responseParams) {
        // The caller's identity comes from the store, where getOrderData saved it during onCreate,
        // rather than from the Intent.
        final String orderId=WechatSharedPreferences.getInstance(this).loadKey("juhe_orderId");
        final String packageName=WechatSharedPreferences.getInstance(this).loadKey("juhe_packageName");
        sendPayResultByReceiver(orderId, responseParams.respCode, responseParams.errorCode, responseParams.respMsg, packageName);
    }



    /**
     * Builds the same Intent as cancelPay but carries the plugin's respCode, errorCode and
     * respMsg. The store is cleared and SCREEN_TYPE reset to 0 before broadcasting, so no order is
     * left behind for a later onNewIntent check.
     */
    private void sendPayResultByReceiver(String orderId,String return_code,
                                         String return_errCode,String return_errMsg,String packageName ){
        Intent mIntent=new Intent();
        mIntent.setAction(packageName + "." + WechatConstants.PAY_ACTION);
        mIntent.setPackage(packageName);
        mIntent.putExtra("return_orderid", orderId);
        mIntent.putExtra("return_packagename", packageName);
        mIntent.putExtra("return_code", return_code);
        mIntent.putExtra("return_errcode", return_errCode);
        mIntent.putExtra("return_errmsg", return_errMsg);
        WechatSharedPreferences.getInstance(this).clearkeys();
        WechatConstants.SCREEN_TYPE=0;
        sendBroadcast(mIntent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; cancelPay then sends a cancel with an
        // empty message and kills the process.
        super.onBackPressed();
        cancelPay("");
    }


}
