/*
 * Holds an integer response code and an optional message; isValid is true only when the code
 * equals SUCCESS. WebManager sets GENERAL_ERROR and NETWORK_ERROR for outcomes that are not HTTP
 * statuses.
 */
package com.zentetor.viewer.login.networking;

/**
 * Replaces the default HttpResponse when necessary.
 * 
 */

public class WebResponse {

	/**
	 * These codes are static and not final, so reassigning SUCCESS changes what isValid accepts.
	 */
	public static int SUCCESS = 200;
	public static int INVALID_CREDENTIALS = 501;
	public static int SERVER_ERROR = 505;
	public static int GENERAL_ERROR = 20001;
	public static int NETWORK_ERROR = 20002;

	private int mResponseCode;
	private String mResponseMessage;

	public WebResponse(int responseCode) {
		mResponseCode = responseCode;
	}

	public WebResponse(int responseCode, String responseMessage) {
		mResponseCode = responseCode;
		mResponseMessage = responseMessage;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		mResponseMessage = responseMessage;
	}

	public boolean isValid() {
		return mResponseCode == SUCCESS;
	}

}
