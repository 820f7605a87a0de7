/*
 * Controls the Android Wi-Fi hotspot through hidden WifiManager methods, which a static block
 * looks up once by reflection, and lists connected peers from the kernel ARP table. Starting the
 * hotspot first switches station Wi-Fi off, keeps the current hotspot configuration in
 * savedConfiguration, then enables the AP with a new WPA-PSK configuration; stopping writes that
 * saved configuration back and clears it. The waiting variants either poll getWifiApState on a
 * worker thread and join it, or run an ApMonitorThread whose looper receives state broadcasts. The
 * reflected Method fields may be null when lookup fails, so every wrapper catches Exception and
 * returns a fallback value.
 */
package com.lanlazo.paprika.transfer.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiApManager {
	private static final String logTag = WifiApManager.class.getName();

	public static final int SAP_START_FAILURE_GENERAL = 0;
	public static final int SAP_START_FAILURE_NO_CHANNEL = 1;

	/**
	 * Filled from WifiManager's hidden fields in the static block; a value not read before a
	 * lookup threw keeps its default from 10 to 14.
	 */
	public static final int WIFI_AP_STATE_DISABLING;
	public static final int WIFI_AP_STATE_DISABLED;
	public static final int WIFI_AP_STATE_ENABLING;
	public static final int WIFI_AP_STATE_ENABLED;
	public static final int WIFI_AP_STATE_FAILED;

	public static final String WIFI_AP_STATE_CHANGED_ACTION 		= "android.net.wifi.WIFI_AP_STATE_CHANGED";
	public static final String EXTRA_WIFI_AP_STATE 					= "wifi_state";
	public static final String EXTRA_PREVIOUS_WIFI_AP_STATE 		= "previous_wifi_state";
	public static final String EXTRA_WIFI_AP_FAILURE_REASON 		= "wifi_ap_error_code";
	public static final String WIFI_HOTSPOT_CLIENTS_CHANGED_ACTION 	= "android.net.wifi.WIFI_HOTSPOT_CLIENTS_CHANGED";

	// Intent filters
	private final IntentFilter intentFilter;

	/**
	 * True only when every reflective lookup in the static block succeeded.
	 */
	private static boolean wifiApSupported;
	private static Method setWifiApEnabledMethod;
	private static Method getWifiApConfigurationMethod;
	private static Method setWifiApConfigurationMethod;
	private static Method getWifiApStateMethod;
	private static Method isPortableHotspotSupportedMethod;

	private final WifiManager wifiManager;

	static {
		// Defaults are held in locals so each blank final below is assigned exactly once after the
		// try, whichever path ran; assigning them inside both try and catch would not compile.
		int wifiApDisabling = 10, wifiApDisabled = 11, wifiApEnabling = 12, wifiApEnabled = 13, wifiApFailed = 14;

		try
		{
			// WifiAp Control Method addition
			setWifiApEnabledMethod = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			getWifiApConfigurationMethod = WifiManager.class.getMethod("getWifiApConfiguration");
			getWifiApStateMethod = WifiManager.class.getMethod("getWifiApState");
			setWifiApConfigurationMethod = WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class);

			// Looked up only on Lollipop and later; isWifiApSupported invokes it only under the
			// same check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				isPortableHotspotSupportedMethod = WifiManager.class.getMethod("isPortableHotspotSupported");
			}

			// WifiAp Constant Declarations
			wifiApDisabling = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLING").getInt(null);
			wifiApDisabled = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLED").getInt(null);
			wifiApEnabling = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING").getInt(null);
			wifiApEnabled = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLED").getInt(null);
			wifiApFailed = WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED").getInt(null);

			wifiApSupported = true;
		}
		catch (Exception e) {
			wifiApSupported = false;
		}

		WIFI_AP_STATE_DISABLING = wifiApDisabling;
		WIFI_AP_STATE_DISABLED = wifiApDisabled;
		WIFI_AP_STATE_ENABLING = wifiApEnabling;
		WIFI_AP_STATE_ENABLED = wifiApEnabled;
		WIFI_AP_STATE_FAILED = wifiApFailed;
	}

	/**
	 * Maps one of the five state values to its name; any other value, such as -1 for a missing
	 * extra, throws IllegalArgumentException.
	 */
	public static String stateToString(int state) {
		if (state == WIFI_AP_STATE_DISABLING) {
			return "WIFI_AP_STATE_DISABLING";
		}
		else if (state == WIFI_AP_STATE_DISABLED) {
			return "WIFI_AP_STATE_DISABLED";
		}
		else if (state == WIFI_AP_STATE_ENABLING) {
			return "WIFI_AP_STATE_ENABLING";
		}
		else if (state == WIFI_AP_STATE_ENABLED) {
			return "WIFI_AP_STATE_ENABLED";
		}
		else if (state == WIFI_AP_STATE_FAILED) {
			return "WIFI_AP_STATE_FAILED";
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The filter holds both the client-change and state-change actions and is used by
	 * registerReceiver for stateReceiver.
	 */
	public WifiApManager(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
		intentFilter.addAction(WIFI_HOTSPOT_CLIENTS_CHANGED_ACTION);
		intentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
	}


	/**
	 * Parses /proc/net/arp, whose columns are IP address, HW type, Flags, HW address, Mask and
	 * Device, by splitting each line on runs of spaces. Each kept row gets a reachability probe
	 * that may block up to timeoutMS, so total time grows with the row count: five rows at 300 ms
	 * can take 1.5 s. Any exception stops the loop, and the rows collected so far are returned.
	 */
	private static List<WifiApDevice> readArpDevices(int timeoutMS) {
		ArrayList<WifiApDevice> apDevices = new ArrayList<>();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader("/proc/net/arp"));
			for (String line; (line = reader.readLine()) != null; ) {
				String[] splitted = line.split(" +");

				if (splitted.length >= 4) {
					// Basic sanity check.
					String mac = splitted[3];

					// Keeps only rows whose fourth column has six colon-separated pairs, which
					// drops the header line whose fourth token is "type".
					if (mac.matches("..:..:..:..:..:..")) {
						InetAddress a = InetAddress.getByName(splitted[0]);
						boolean isOnLine = a.isReachable(timeoutMS);
						WifiApDevice apDevice = new WifiApDevice(splitted[0], mac, splitted[5], isOnLine);
						apDevices.add(apDevice);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(logTag, e.toString());
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.e(logTag, e.getMessage());
			}
		}

		return apDevices;
	}






	/**
	 * Looks the field up on the object's own class only, not its superclasses; any failure is
	 * printed and the object is left unchanged.
	 */
	private static void setPrivateField(Object o, String fieldName, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(o, value);
			f.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Builds a WPA/WPA2 pre-shared-key configuration that allows both CCMP and TKIP ciphers,
	 * clearing each bit set first so only the listed bits remain.
	 */
	public static WifiConfiguration createWifiConfig(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = ssid;
		wifiConfig.preSharedKey = password;
		wifiConfig.hiddenSSID = false;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;

		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedProtocols.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedAuthAlgorithms.clear();

		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		// When WifiConfiguration declares an mWifiApProfile field holding an object, the SSID and
		// key are copied into it as well; if the lookup throws, wifiApProfile stays null and the
		// copy is skipped.
		Object wifiApProfile = null;
		try {
			Field f = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			f.setAccessible(true);
			wifiApProfile = f.get(wifiConfig);
			f.setAccessible(false);
		}
		catch (Exception e) {
		}

		if (wifiApProfile != null) {
			setPrivateField(wifiApProfile, "SSID", wifiConfig.SSID);
			setPrivateField(wifiApProfile, "key", wifiConfig.preSharedKey);
			setPrivateField(wifiApProfile, "dhcpEnable", 1);
			setPrivateField(wifiApProfile, "secureType", "wpa-psk");
		}

		return wifiConfig;
	}


	/**
	 * Has no methods; a non-null value only makes create and stop start their background poll.
	 */
	public interface ApStateCallback {
	}
	public interface CancelCallback {
		boolean isCanceled();
	}
	/**
	 * Hotspot configuration that was in place before the last create; stop and stopAndWait write
	 * it back on request and then clear it.
	 */
	private WifiConfiguration savedConfiguration;

	/**
	 * Registered through registerReceiver; for state changes it only passes the state to
	 * stateToString and discards the name.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WIFI_AP_STATE_CHANGED_ACTION)) {
				int apState = intent.getExtras().getInt(EXTRA_WIFI_AP_STATE);

				// Throws for a state that is not one of the five.
				stateToString(apState);
			}


		}
	};

	public boolean create(String ssid, String password) {
		return create(ssid, password, null);
	}

	/**
	 * Returns false without touching the hotspot if Wi-Fi is on and cannot be switched off. With a
	 * callback, the result is returned at once and a background thread polls the state.
	 */
	public boolean create(String ssid, String password, final ApStateCallback callback) {
		if (wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(false)) {
			return false;
		}

		WifiConfiguration myConfig = createWifiConfig(ssid, password);
		savedConfiguration = getWifiApConfiguration();

		boolean result = setWifiApEnabled(myConfig, true);

		if (callback == null) {
			return result;
		}

		if (result) {
			// Polls at most 30 times, 500 ms apart (about 15 s), stopping early on ENABLED or
			// FAILED; nothing is reported back to the callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					int count = 30;

					for (int i = 0; i < count; ++i) {
						int state = getWifiApState();

						if (state == WIFI_AP_STATE_ENABLED) {
							return;
						}

						if (state == WIFI_AP_STATE_FAILED) {
							return;
						}

						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}).start();
		}

		return result;
	}

	/**
	 * Blocks the caller. The worker enables the AP, waits 1 s, then polls every second up to 30
	 * times, so it can take about 31 s. The result is the state read after the join, so a cancel
	 * or timeout gives false unless the AP came up meanwhile.
	 */
	public boolean createAndWait(String ssid, String password, final CancelCallback cancelCallback) {
		if (wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(false)) {
			return false;
		}

		final WifiConfiguration myConfig = createWifiConfig(ssid, password);
		savedConfiguration = getWifiApConfiguration();


		Thread doThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = setWifiApEnabled(myConfig, true);

				try {
					Thread.sleep (1000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				int count = 30;
				for (int i = 0; i < count; ++i) {
					int state = getWifiApState();

					if (state == WIFI_AP_STATE_ENABLED) {
						return;
					}

					if (state == WIFI_AP_STATE_FAILED) {
						return;
					}

					if (cancelCallback != null && cancelCallback.isCanceled()) {
						return;
					}

					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});

		// Joining makes the call synchronous; if the caller is interrupted, the join ends early
		// while the worker keeps running.
		doThread.start();
		try {
			doThread.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		return (getWifiApState() == WIFI_AP_STATE_ENABLED);

	}

	/**
	 * HandlerThread whose looper handles hotspot state broadcasts. onLooperPrepared registers the
	 * receiver, notifies the listener and starts a 500 ms tick that asks shouldStopWaiting; quit
	 * ends the loop, after which run unregisters the receiver and calls onThreadExit.
	 */
	private static final class ApMonitorThread extends HandlerThread {
		public interface ApStateListener {
			void onThreadExit(ApMonitorThread thread);
			void onStateChanged(ApMonitorThread thread, int state);
			boolean shouldStopWaiting();
			void onLooperReady(ApMonitorThread thread);
		}

		Handler handler;

		WifiApManager wifiApManager;
		ApStateListener listener;
		/**
		 * Written by the receiver on the monitor thread and read by the caller after join; it
		 * stays 0 if no broadcast arrives.
		 */
		volatile int apState;

		private Context context;

		public ApMonitorThread(Context context) {
			super("ap_monitor_thread");
			this.context = context;
		}

		private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Stored as -1 when the broadcast has no state extra.
				apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
				int state = apState;

				if(listener != null) {
					listener.onStateChanged(ApMonitorThread.this, state);
				}
			}
		};

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			handler = new Handler(getLooper());

			wifiApManager = new WifiApManager(context);
			// Passing the handler makes onReceive run on this thread's looper, so broadcasts,
			// listener calls and posted retries all run on one thread.
			context.registerReceiver(stateReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION), null, handler);

			if (listener != null) {
				listener.onLooperReady(ApMonitorThread.this);
			}

			// listener is used here without a null check, so it must be set before start.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Ticks that run after the thread has ended do nothing and are not
					// rescheduled.
					if (isAlive()) {
						if (!listener.shouldStopWaiting()) {
							handler.postDelayed(this, 500);
						}
						else {
							quit();
						}
					}
				}
			}, 500);
		}

		/**
		 * super.run returns only after quit stops the looper; the receiver is then unregistered
		 * from the same context it was registered with.
		 */
		@Override
		public void run() {
			super.run();
			context.unregisterReceiver(stateReceiver);

			if (listener != null) {
				listener.onThreadExit(ApMonitorThread.this);
			}
			wifiApManager = null;
		}
	}

	/**
	 * Switches Wi-Fi off, saves the current configuration and disables the AP, then lets the
	 * monitor thread enable it with the new configuration once its looper is ready. A FAILED
	 * broadcast posts another enable attempt. The wait ends on ENABLED, on cancel, or after 30
	 * ticks. On failure the saved configuration is written back.
	 */
	public boolean createAndWait(final Context context, final String ssid, final String password, final CancelCallback cancelCallback) {
		if (wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(false)) {
			return false;
		}

		final WifiConfiguration configuration = createWifiConfig(ssid, password);
		savedConfiguration = getWifiApConfiguration();

		// This result is replaced below by the state the monitor saw.
		boolean result = setWifiApEnabled(savedConfiguration, false);

		final ApMonitorThread wifiMonitor = new ApMonitorThread(context);
		wifiMonitor.listener = new ApMonitorThread.ApStateListener() {
			private int waitCount = 0;

			@Override
			public void onThreadExit(ApMonitorThread thread) {
				thread.quit();
			}

			@Override
			public void onStateChanged(final ApMonitorThread monitorThread, int state) {
				if (state == WIFI_AP_STATE_ENABLED) {
					monitorThread.quit();
				}

				if (state == WIFI_AP_STATE_FAILED) {
					// Posted rather than run inline so the retry runs after this broadcast is
					// handled; each FAILED broadcast queues one more attempt until the tick limit
					// ends the thread.
					monitorThread.handler.post(new Runnable() {
						@Override
						public void run() {
							monitorThread.wifiApManager.setWifiApEnabled(configuration, true);
						}
					});
				}
			}

			@Override
			public boolean shouldStopWaiting() {
				++waitCount;
				// Counted once per 500 ms tick from zero, so it returns true on the 31st tick,
				// about 15.5 s after the looper starts, unless cancelled sooner.
				return (waitCount > 30) || (cancelCallback != null && cancelCallback.isCanceled());
			}

			@Override
			public void onLooperReady(ApMonitorThread thread) {
				waitCount = 0;
				thread.wifiApManager.setWifiApEnabled(configuration, true);
			}
		};
		wifiMonitor.start();

		try {
			wifiMonitor.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The last state broadcast before the thread ended decides the result.
		result = (wifiMonitor.apState == WIFI_AP_STATE_ENABLED);

		if (!result) {
			setWifiApConfiguration(savedConfiguration);
		}

		return result;
	}

	/**
	 * Uses a 300 ms reachability timeout per ARP row; it must run off the main thread because it
	 * reads a file and probes the network.
	 */
	@WorkerThread
	public List<WifiApDevice> getPeerList() {
		return getPeerList(300);
	}

	@WorkerThread
	public List<WifiApDevice> getPeerList(int interval) {
		return readArpDevices(interval);
	}

	public WifiConfiguration getWifiApConfiguration() {
		try {
			return (WifiConfiguration)getWifiApConfigurationMethod.invoke(wifiManager);
		}
		catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return null;
	}

	/**
	 * Reflection failure is reported as FAILED, which makes every polling loop here stop at once.
	 */
	public	int getWifiApState() {
		try {
			return (Integer)getWifiApStateMethod.invoke(wifiManager);
		}
		catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return WIFI_AP_STATE_FAILED;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE_ENABLED;
	}

	/**
	 * On Lollipop and later, this is true if the platform call reports support or the static
	 * lookups all succeeded. If that call throws, the method returns false even when
	 * wifiApSupported is true.
	 */
	public boolean isWifiApSupported() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return (Boolean)isPortableHotspotSupportedMethod.invoke(wifiManager) || wifiApSupported;
			}
			else {
				return wifiApSupported;
			}
		}
		catch (Exception e) {
			Log.e(logTag, "", e);
			return false;
		}
	}

	/**
	 * Must be paired with unregisterReceiver on the same context.
	 */
	public void registerReceiver(Context context) {
		context.registerReceiver(stateReceiver, intentFilter);
	}

	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(stateReceiver);
	}

	public boolean setWifiApConfiguration(WifiConfiguration config) {
		try {
			return (Boolean)setWifiApConfigurationMethod.invoke(wifiManager, config);
		}
		catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return false;
	}

	public boolean setWifiApEnabled(WifiConfiguration config, boolean isEnabled) {
		try {
			return (Boolean)setWifiApEnabledMethod.invoke(wifiManager, config, isEnabled);
		}
		catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return false;
	}

	public boolean stop() {
		return stop(true, null);
	}

	/**
	 * Does nothing unless the AP is ENABLED. With restoring on, the saved configuration is written
	 * back and then passed to the disable call; otherwise the current one is. savedConfiguration
	 * is cleared so a later stop cannot restore it again.
	 */
	public boolean stop(boolean restoreWifiConfiguration, final ApStateCallback callback) {
		if (getWifiApState() != WIFI_AP_STATE_ENABLED) {
			return false;
		}

		boolean result;

		if (restoreWifiConfiguration) {
			setWifiApConfiguration(savedConfiguration);
		}

		result = setWifiApEnabled(restoreWifiConfiguration ? savedConfiguration : getWifiApConfiguration(), false);
		savedConfiguration = null;

		if (callback == null) {
			return result;
		}

		if (result) {
			// Polls at most 30 times, 500 ms apart, until DISABLED or FAILED, and reports nothing
			// to the callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					int count = 30;

					for (int i = 0; i < count; ++i) {
						int state = getWifiApState();

						if (state == WIFI_AP_STATE_DISABLED) {
							return;
						}

						if (state == WIFI_AP_STATE_FAILED) {
							return;
						}

						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}).start();
		}

		return result;
	}

	/**
	 * Disables the AP before writing the saved configuration back, the reverse of stop's order.
	 * Blocks for up to about 15 s, and returns true only if the state reads DISABLED after the
	 * poll ends.
	 */
	public boolean stopAndWait(boolean restoreWifiConfiguration, final CancelCallback cancelCallback) {
		if (getWifiApState() != WIFI_AP_STATE_ENABLED) {
			return false;
		}

		boolean result = setWifiApEnabled(restoreWifiConfiguration ? savedConfiguration : getWifiApConfiguration(), false);

		if (restoreWifiConfiguration) {
			setWifiApConfiguration(savedConfiguration);
		}

		savedConfiguration = null;

		if (result) {
			Thread doThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int count = 30;
					for (int i = 0; i < count; ++i) {
						int state = getWifiApState();

							if (state == WIFI_AP_STATE_DISABLED) {
							return;
						}

						if (state == WIFI_AP_STATE_FAILED) {
							return;
						}

						if (cancelCallback != null && cancelCallback.isCanceled()) {
							return;
						}

						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			});
			doThread.start();
			try {
				doThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			result = (getWifiApState() == WIFI_AP_STATE_DISABLED);
		}

		return result;
	}
}
