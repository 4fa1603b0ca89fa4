/*
 * Drives the pay screens through Robolectric with Intents made by order(), then checks what the
 * calling app and WeChat can see: broadcasts addressed to CALLER, read through answers() and
 * assertAnswer, and the order kept in the "jhpay" preferences, read through store. Robolectric
 * gives each test a fresh application, so broadcasts and preferences start empty in every test;
 * the one test that pays several times in a loop clears broadcasts itself. The iPayNow result is
 * posted to the main looper and arrives only when a test idles it, so the back-press and
 * second-start tests see just the answer they cause.
 */
package com.hx.jhpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.hx.jhpay.common.WechatConstants;
import com.hx.jhpay.tool.WechatSharedPreferences;
import com.hx.jhpay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job as the calling app and WeChat meet it: an Intent in, the broadcast to the caller out. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    private static final String CALLER = "com.example.shop";
    /**
     * The errmsg a screen answers with when a second order reaches it while one is still running.
     */
    private static final String IN_PROGRESS = "已经有支付操作正在进行中，请先完成上次的支付操作";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preferences file the screens write, so it sees what they stored or cleared.
     */
    private final WechatSharedPreferences store = WechatSharedPreferences.getInstance(app);

    private Intent order(Class<? extends Activity> screen, String... extras) {
        // Every order carries these four extras. The varargs add or replace extras in key, value
        // pairs, so ("a", "b", "c") would read extras[3] and throw ArrayIndexOutOfBoundsException.
        Intent intent = new Intent(app, screen)
                .putExtra("juhe_pay_channel_type", "1")
                .putExtra("juhe_packageName", CALLER)
                .putExtra("juhe_orderId", "order-1")
                .putExtra("juhe_screentype", "1");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private Intent iPayNowOrder() {
        // mhtOrderNo matches juhe_orderId; both are "order-1".
        return order(WechatPayActivity.class, "ipaynow_msg", "mhtOrderNo=order-1",
                "ipaynow_mhtSignature", "signature", "ipaynow_mhtSignType", "MD5");
    }

    /** The broadcasts addressed to the calling app. */
    private List<Intent> answers() {
        List<Intent> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts aimed at CALLER's package count; any other broadcast the screens
            // send is left out.
            if (CALLER.equals(sent.getPackage())) {
                answers.add(sent);
            }
        }
        return answers;
    }

    private void assertAnswer(String code, String errmsg) {
        List<Intent> answers = answers();
        // Exactly one answer is allowed, so a second broadcast, such as a refusal followed by a
        // late result, fails here.
        assertEquals(1, answers.size());
        Intent answer = answers.get(0);
        // The action is the caller's package plus a fixed suffix, here
        // "com.example.shop.com.hx.wechat.pay.recive".
        assertEquals(CALLER + ".com.hx.wechat.pay.recive", answer.getAction());
        assertEquals("order-1", answer.getStringExtra("return_orderid"));
        assertEquals(CALLER, answer.getStringExtra("return_packagename"));
        assertEquals(code, answer.getStringExtra("return_code"));
        assertEquals(errmsg, answer.getStringExtra("return_errmsg"));
    }

    @Test
    public void iPayNowOrderShowsTheLoadingAnimationAndAnswersTheCaller() {
        // Only create() runs and the looper is not yet idled, so the animation and the stored
        // package are checked before any result exists.
        WechatPayActivity screen = Robolectric.buildActivity(WechatPayActivity.class, iPayNowOrder()).create().get();
        ImageView safety = screen.findViewById(R.id.image_safety);
        assertTrue(((AnimationDrawable) safety.getBackground()).isRunning());
        assertEquals(CALLER, store.loadKey("juhe_packageName"));

        // Runs the Runnable that IpaynowPlugin.pay posted, which delivers the result to the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        // respCode "02" comes back as return_code and respMsg as return_errmsg; errorCode is
        // checked next as return_errcode.
        assertAnswer("02", "not paid: the iPayNow stand-in takes no payment");
        assertEquals("unpaid", answers().get(0).getStringExtra("return_errcode"));
        assertTrue(screen.isFinishing());
        // Once the caller is answered, the stored order is gone.
        assertFalse(store.contains("juhe_orderId"));
    }

    /** WeChat present, as its SDK checks it, and an order paid through it. */
    private WechatPayTencentActivity payThroughWeChat() throws Exception {
        // The signature the WeChat SDK compares against is read from its own field, so the fake
        // package carries exactly the value the SDK expects without this test holding a copy.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Without this installed package the SDK would find no WeChat.
        shadowOf(app.getPackageManager()).installPackage(weChat);

        return Robolectric.buildActivity(WechatPayTencentActivity.class,
                order(WechatPayTencentActivity.class, "native_appId", "wx-app", "native_partnerId", "partner",
                        "native_prepayId", "prepay-1", "native_packageValue", "Sign=WXPay", "native_nonceStr", "nonce",
                        "native_timeStamp", "1700000000", "native_sign", "sign")).setup().get();
    }

    @Test
    public void weChatOrderStartsWeChatWithThePayRequestAndKeepsTheOrder() throws Exception {
        WechatPayTencentActivity screen = payThroughWeChat();

        // The first activity started is the hand-off to WeChat, which carries the order's fields
        // under the SDK's payreq extra names.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("wx-app", toWeChat.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("prepay-1", toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("sign", toWeChat.getStringExtra("_wxapi_payreq_sign"));
        assertTrue(screen.isFinishing());
        // The order stays stored after the screen finishes, so WeChat's later reply can be matched
        // to the caller.
        assertEquals("order-1", store.loadKey("juhe_orderId"));
        // There is no answer yet, because only WeChat's reply triggers one.
        assertTrue(answers().isEmpty());
    }

    @Test
    public void weChatAnswerReachesTheCallerOfTheStoredOrder() throws Exception {
        // Paired by index: errCode 0 answers "00", -1 answers "01" and -2 answers "02".
        int[] errCodes = {0, -1, -2};
        String[] returnCodes = {"00", "01", "02"};
        for (int i = 0; i < errCodes.length; i++) {
            payThroughWeChat();
            PayResp resp = new PayResp();
            resp.errCode = errCodes[i];
            resp.errStr = "errStr" + i;
            MMessageActV2.Args args = new MMessageActV2.Args();
            // Addresses the reply to this app's WXPayEntryActivity, as WeChat's own reply would
            // be.
            args.targetPkgName = app.getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            // Drops the hand-off to WeChat started by payThroughWeChat, so the next started
            // activity is the one MMessageActV2.send starts.
            shadowOf(app).clearNextStartedActivities();
            MMessageActV2.send(app, args);

            Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();

            // On success (i == 0) the errmsg is empty rather than "errStr0", while the failures
            // pass errStr through.
            assertAnswer(returnCodes[i], i == 0 ? "" : "errStr" + i);
            // The answer clears the stored order, so the next round's payThroughWeChat starts from
            // an empty store.
            assertFalse(store.contains("juhe_packageName"));
            assertEquals("", WechatConstants.WECHAT_APPID);
            // Broadcasts pile up within one test, so they are cleared before the next round's
            // single-answer check.
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void backPressedCancelsThePayment() {
        // The posted iPayNow result never runs because the looper is not idled, so the back press
        // gives the only answer: "02" with an empty errmsg.
        Robolectric.buildActivity(WechatPayActivity.class, iPayNowOrder()).create().get().onBackPressed();
        assertAnswer("02", "");
    }

    @Test
    public void secondStartWhileAPaymentRunsIsRefused() {
        ActivityController<WechatPayActivity> screen = Robolectric.buildActivity(WechatPayActivity.class, iPayNowOrder()).create();
        // newIntent hands a second order to the same running screen.
        screen.newIntent(iPayNowOrder());
        assertAnswer("02", IN_PROGRESS);
    }

    @Test
    public void payScreenWithoutOrderFinishesSilently() {
        // With no extras at all, neither screen answers or stores anything, and both finish.
        assertTrue(Robolectric.buildActivity(WechatPayActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WechatPayTencentActivity.class).setup().get().isFinishing());
        assertTrue(answers().isEmpty());
        assertNull(store.loadKey("juhe_orderId"));
    }
}
