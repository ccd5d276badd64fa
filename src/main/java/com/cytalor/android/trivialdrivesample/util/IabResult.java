/*
 * Never changed after construction, and Serializable so Tools.sendBillingBroadcast can put it in
 * an Intent extra. isSuccess means exactly code 0, so a user cancel (1) counts as a failure.
 */
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

/**
 * The outcome of a billing step: Google Play's response code (0 is success) and a message.
 */
public class IabResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + response + " " + message;
	}
}
