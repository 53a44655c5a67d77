// Stand-in for the in-app billing helper's result (com.valvoza.soh.helper.billing.IabResult): a
// response code (0 = success) and a message, as handed to the IabHelper listeners.
package com.valvoza.soh.helper.billing;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
