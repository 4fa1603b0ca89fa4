// Stand-in for the iPayNow payment SDK, which no registry serves: the answer it hands to ReceivePayResult.
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {
	public String respCode;
	public String errorCode;
	public String respMsg;
}
