/*
 * Uploads a device profile picture as an authenticated task. The bytes are read at construction,
 * from a Uri or given directly; doRequest asks the API for an upload URL and writes the bytes
 * there.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.storage.ImageDownloader;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDevicePictureTask extends AuthBaseTask {
	private byte[] pictureData;

	public UpdateDevicePictureTask(Context context, Uri uri) {
		this(context, ImageDownloader.readUri(context, uri));
	}

	public UpdateDevicePictureTask(Context context, byte[] pictureData) {
		super(context);
		this.pictureData = pictureData;
	}

	@Override
	protected final void doRequest() throws IOException, JSONException {
		// Missing picture data fails before any request is sent.
		if(pictureData == null) throw new IOException("No image date");

		JSONObject result = session.requestObjectWithExtras(new URL(apiUrl, "device/upload/profile"), null);

		// A response without upload_url skips the upload and ends without error.
		String url = result.optString("upload_url", null);

		if(url != null) {
			ImageDownloader.putBytes(new URL(url), pictureData);
		}
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_update_device_picture";
	}
}
