/*
 * Gathers how the device can be reached on the local network and writes it to JSON: connection
 * type, Wi-Fi BSSID, non-loopback IPv4 addresses and a listening port. fromActiveNetwork fills
 * these fields from the active connection. If the connectivity service or the active network is
 * missing, it returns an instance with defaults only: networkType, bssid and ipAddresses stay null
 * and listenPort stays 8080.
 */
package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanlazo.paprika.transfer.net.NetworkUtils;
import com.lanlazo.paprika.transfer.protocol.HttpServerTransfer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalInfo extends ApiParam {
	public String networkType;
	public String[] ipAddresses;
	public String bssid;
	public int listenPort = 8080;

	/**
	 * Walks every interface and keeps IPv4, non-loopback addresses in enumeration order. Any
	 * exception ends the walk and returns what was gathered so far, which may be an empty list.
	 */
	private static List<String> getLocalIpv4Addresses() {
		List<String> addresses = new ArrayList<>();

		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

			while (nifs.hasMoreElements()) {
				NetworkInterface nif = nifs.nextElement();

				for (Enumeration<InetAddress> i = nif.getInetAddresses(); i.hasMoreElements();) {
					InetAddress address = i.nextElement();

					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
		}

		return addresses;
	}

	public static LocalInfo fromActiveNetwork(Context context) {
		LocalInfo info = new LocalInfo();

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return info;
		}

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return info;
		}

		List<String> addresses = getLocalIpv4Addresses();

		// Only Wi-Fi fills bssid and adds its own address. Mobile and ethernet set only the type,
		// and any other type leaves networkType null, while the interface addresses are still
		// reported.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			info.networkType = "wifi";
			info.bssid = wifiInfo.getBSSID();

			// intToInetAddress takes the low byte of getIpAddress as the first octet. The address
			// goes to the front only when the interface walk missed it; if it was already found it
			// keeps its place and is not listed twice.
			String wifiAddress = NetworkUtils.intToInetAddress(wifiInfo.getIpAddress()).getHostAddress();
			if (wifiAddress != null && !addresses.contains(wifiAddress)) {
				addresses.add(0, wifiAddress);
			}
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			info.networkType = "mobile";
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			info.networkType = "ethernet";
		}

		info.ipAddresses = addresses.toArray(new String[addresses.size()]);
		// The port from HttpServerTransfer.findPort replaces the 8080 default only on this path,
		// where an active network exists.
		info.listenPort = HttpServerTransfer.findPort();

		return info;
	}

	@Override
	public final void toJSON(JSONObject object) throws JSONException {
		super.toJSON(object);
        object.put("network_type", networkType);
        object.put("bssid", bssid);
		object.put("listen_port", listenPort);

        // A null or empty address list leaves device_ip out instead of writing an empty array.
        if (ipAddresses != null && ipAddresses.length > 0) {
            JSONArray ips = new JSONArray();

			for (String ip : ipAddresses) {
				ips.put(ip);
			}
            object.put("device_ip", ips);
        }
	}
}
