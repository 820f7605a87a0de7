/*
 * Mutable record of one device seen on a Wi-Fi access point. It holds an IP address, a hardware
 * address, a device string and a reachability flag, with plain getters and setters and no
 * validation.
 */
package com.lanlazo.paprika.transfer.net.wifi;

public class WifiApDevice {

	/**
	 * Changed only by the constructor and setReachable; nothing in this class probes the network.
	 */
	private boolean reachable;
	private String ipAddr;
	private String hwAddr;
	private String device;
	
	public WifiApDevice(String ipAddr, String hwAddr, String device, boolean reachable) {
		this.ipAddr = ipAddr;
		this.hwAddr = hwAddr;
		this.device = device;
		this.reachable = reachable;
	}
	
	public String getDevice() {
		return device;
	}

	public String getHWAddr() {
		return hwAddr;
	}
	
	public String getIpAddr() {
		return ipAddr;
	}
	
	public boolean isReachable() {
		return reachable;
	}
	
	public void setDevice(String newDevice) {
		device = newDevice;
	}

	public void setHWAddr(String newHWAddr) {
		hwAddr = newHWAddr;
	}
	
	public void setIpAddr(String newIpAddr) {
		ipAddr = newIpAddr;
	}

	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}
}
