/*
 * Keeps device and user credentials in a private SharedPreferences file, loading all four values
 * when constructed and writing each pair back whenever it is set. The constructor passes the
 * loaded values to the base class setters directly, so loading never writes anything back. Each
 * setter updates the base class first and then saves both keys of its pair together.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AuthTokenValue using SharedPreference for authentication information
 */
public final class PreferenceAuthToken extends AuthTokenValue {


	/**
	 * Kept so the setters can reopen the same preferences file after construction.
	 */
	private Context context;

	/**
	 * Constructor
	 * @param context
	 *                Context
	 */
	public PreferenceAuthToken(Context context) {
		this.context = context;

		SharedPreferences sp = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		String deviceId = sp.getString("device_id", null);
		String devicePassword = sp.getString("device_password", null);
		String userId = sp.getString("user_id", null);
		String userPassword = sp.getString("user_password", null);

		// Calls super's setters rather than the overrides, so values just read are not written
		// again; absent keys arrive as null.
		super.setDeviceCredentials(deviceId, devicePassword);
		super.setUserCredentials(userId, userPassword);
	}

	@Override
	final void setDeviceCredentials(String deviceId, String devicePassword) {
		super.setDeviceCredentials(deviceId, devicePassword);

		SharedPreferences sp = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("device_id", deviceId);
		editor.putString("device_password", devicePassword);

		// commit() writes synchronously, so the pair is saved before the method returns.
		editor.commit();
	}

	@Override
	final void setUserCredentials(String id, String password) {
		super.setUserCredentials(id, password);

		SharedPreferences sp = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("user_id", id);
		editor.putString("user_password", password);

		editor.commit();
	}

}
