/*
 * Carries a failed call's message and an optional dialog description from the server; the dialog
 * is null when the failure happened locally.
 */
package com.branevik.base.listener;

import org.json.JSONObject;

public class ApiError {
	public String errorMessage;
	public JSONObject errorDialog;

	public ApiError(String errorMessage, JSONObject errorDialog) {
		this.errorMessage = errorMessage;
		this.errorDialog = errorDialog;
	}
}
