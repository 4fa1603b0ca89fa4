// Stand-in for the iPayNow payment SDK, which no registry serves: it takes no payment and answers
// every order, after pay returns, that it was not paid (respCode "02").
package com.ipaynow.plugin.api;

import android.content.Context;
import android.os.Handler;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class IpaynowPlugin {

	private static final IpaynowPlugin INSTANCE = new IpaynowPlugin();

	private Handler handler;
	private ReceivePayResult receiver;

	public static IpaynowPlugin getInstance() {
		return INSTANCE;
	}

	public IpaynowPlugin init(Context context) {
		handler = new Handler(context.getMainLooper());
		return this;
	}

	public void unCkeckEnvironment() {
	}

	public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
		this.receiver = receiver;
		return this;
	}

	public void pay(String message) {
		final ReceivePayResult target = receiver;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ResponseParams params = new ResponseParams();
				params.respCode = "02";
				params.errorCode = "unpaid";
				params.respMsg = "not paid: the iPayNow stand-in takes no payment";
				target.onIpaynowTransResult(params);
			}
		});
	}
}
