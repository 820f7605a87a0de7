/*
 * Makes one logged-in request to device/nearby/close with no parameters and ignores the response;
 * AuthBaseTask maps any failure.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class CloseNearbyTask extends AuthBaseTask {
	public CloseNearbyTask(Context context) {
		super(context);
	}

	@Override
	protected final void doRequest() throws IOException, JSONException {
		session.requestObjectWithExtras(new URL(apiUrl, "device/nearby/close"), null);
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_close_nearby";
	}
}
