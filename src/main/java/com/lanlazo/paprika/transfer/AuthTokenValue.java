/*
 * Holds the credentials that a login sequence uses: the device id and password from registration,
 * the access token, and the user id and password. Package-private setters and fields let the tasks
 * in this package change them, while outside code can only read them. The lock lets
 * AuthBaseTask.ensureLoggedIn run one login at a time for each instance.
 */
package com.lanlazo.paprika.transfer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AuthTokenValue {
	Lock lock = new ReentrantLock();
	private String deviceId;
	private String devicePassword;
	String token;
	private String userId;
	String password;

	/**
	 * 서버로부터 등록받아 저장된 장치값 사용
	 * 연결에 실패할 경우 자동으로 재등록
	 */
	public AuthTokenValue() { }

	/**
	 * 강제로 장치값 변경
	 * 연결에 실패할 경우 저장된 자동 재등록
	 */
	public AuthTokenValue(String deviceId, String devicePassword) {
		this.deviceId = deviceId;
		this.devicePassword = devicePassword;
	}
	
	void setDeviceCredentials(String deviceId, String devicePassword) {
		this.deviceId = deviceId;
		this.devicePassword = devicePassword;
	}
	
	void setUserCredentials(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public String getToken() {
		return token;
	}
	
	public String getUserId() {
		return userId;
	}
}
