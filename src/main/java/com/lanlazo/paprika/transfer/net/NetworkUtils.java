/*
 * Converts between an IPv4 InetAddress and an int whose lowest byte holds the first octet.
 */
package com.lanlazo.paprika.transfer.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

	public static int inetAddressToInt(InetAddress addr) {
		byte[] b = addr.getAddress();
		if (b.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address");
		}

		return ((b[3] & 0xff) << 24) |
			((b[2] & 0xff) << 16) |
			((b[1] & 0xff) << 8 ) |
			( b[0] & 0xff);
	}

	/**
	 * Inverse of inetAddressToInt: 0x0501A8C0 yields 192.168.1.5. The array always has four bytes,
	 * which getByAddress accepts.
	 */
	public static InetAddress intToInetAddress(int i) {
		byte b[] = new byte[] {
			(byte)(i & 0xff),
			(byte)((i >> 8) & 0xff),
			(byte)((i >> 16) & 0xff),
			(byte)((i >> 24) & 0xff)
		};

		try {
			return InetAddress.getByAddress(b);
		} catch (UnknownHostException e) {
			// Only happens if b is null or invalid length
			throw new AssertionError();
		}
	}
}
