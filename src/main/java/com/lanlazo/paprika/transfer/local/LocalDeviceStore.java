/*
 * Builds a request parameter holding the device's last known coordinates and writes them, after
 * the inherited OS type, into JSON. The factory asks the location service for the best enabled
 * provider suited to coarse, low-power fixes. It then copies that provider's cached latitude and
 * longitude. It returns null when no provider qualifies or the provider has no cached fix, so
 * callers must check for null before calling toJSON.
 */
package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDeviceStore extends ApiParam {

	/**
	 * Both stay 0 unless set from a Location; instances returned by the factory always have both
	 * filled.
	 */
	public double latitude = 0;
	public double longitude = 0;

	public static LocalDeviceStore fromLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);

		// Passing true limits the choice to enabled providers, so getBestProvider returns null
		// when none is enabled.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			Log.e(LocalDeviceStore.class.getName(), "Location provoder is null!");
			return null;
		}

		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			LocalDeviceStore localDeviceStore = new LocalDeviceStore();
			localDeviceStore.latitude = location.getLatitude();
			localDeviceStore.longitude = location.getLongitude();
			return localDeviceStore;
		} else {
			Log.e(LocalDeviceStore.class.getName(), "Location is null!");
			return null;
		}
	}

    @Override
    public void toJSON(JSONObject object) throws JSONException {
        // The parent writes os_type into the same object first, so the keys from both classes end
        // up together.
        super.toJSON(object);
        object.put("latitude", latitude);
		object.put("longitude", longitude);
    }
}
