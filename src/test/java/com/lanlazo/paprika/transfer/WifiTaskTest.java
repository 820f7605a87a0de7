package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.net.wifi.WifiConfiguration;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;
import com.lanlazo.paprika.transfer.protocol.HttpServerTransfer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class WifiTaskTest extends StubTest {

	/**
	 * Probes a port by binding it. Any bind failure, not just one caused by a listener, reads as
	 * bound.
	 */
	static boolean bound(int port) {
		try {
			new ServerSocket(port).close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/** Sends the files over the local network into dest; both sides must succeed. */
	void transfer(File dest, File... files) throws Exception {
		UploadWifiTask up = new UploadWifiTask(context, files);
		up.setApiServer(server.apiUrl());
		Events sent = Events.start(up);
		// Polls at most 100 × 50 ms, 5 s, for the sender to listen on 4174, and goes on regardless
		// after that.
		for (int i = 0; i < 100 && !bound(4174); i++) Thread.sleep(50);
		// A peer that resets its connection mid-request does not stop the sender's server.
		try (Socket peer = new Socket("127.0.0.1", 4174)) {
			// Linger on with a 0 s timeout makes close send a TCP reset instead of a normal close.
			// It follows a request line with no headers or body.
			peer.setSoLinger(true, 0);
			peer.getOutputStream().write("POST /api/recv HTTP/1.1\r\n".getBytes());
			Thread.sleep(200);
		}
		DownloadWifiTask down = new DownloadWifiTask(context, Uri.fromFile(dest), "127.0.0.1");
		down.setApiServer(server.apiUrl());
		Events received = Events.run(down);
		assertEquals(received.toString(), SUCCESS, received.last());
		assertEquals(SUCCESS, sent.finish(up).last());
	}

	@Test
	public void wifiTransferDeliversFilesWithoutTheApiServer() throws Exception {
		byte[] a = bytes(3000, 1), b = bytes(90000, 2);
		File src = dir("src"), dest = dir("dest");
		transfer(dest, write(new File(src, "a.txt"), a, 1_500_000_000_000L), write(new File(src, "b.bin"), b, 1_600_000_000_000L));

		assertArrayEquals(a, Files.readAllBytes(new File(dest, "a.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dest, "b.bin").toPath()));
		assertEquals(1_500_000_000_000L, new File(dest, "a.txt").lastModified());
		assertEquals(1_600_000_000_000L, new File(dest, "b.bin").lastModified());
		// hits counts only API requests, so an empty map means neither side used the API server
		// even though both were given its URL.
		assertTrue(server.hits.toString(), server.hits.isEmpty());
		// Both ports must be bindable once the tasks end, so the sender's listening sockets have
		// been closed.
		assertFalse(bound(4174));
		assertFalse(bound(HttpServerTransfer.findPort()));
	}

	@Test
	public void receiverResumesAPartlyReceivedFile() throws Exception {
		byte[] data = bytes(60000, 3);
		File file = write(new File(dir("src"), "r.bin"), data, 1_500_000_000_000L);
		File dest = dir("dest");
		// The empty key and this task serve only to compute the temporary path the receiver
		// resumes from.
		DownloadTask probe = new DownloadTask(context, "", Uri.fromFile(dest));
		Uri temp = probe.new DownloadFileState(context, Uri.fromFile(new File(dest, "r.bin")), "r.bin", 0, data.length, 0, false).getTempFile();
		// The part already held differs from the sender's bytes, so only a ranged request keeps it.
		byte[] held = new byte[25000];
		write(com.lanlazo.paprika.transfer.storage.FileHelper.toFile(temp), held, 1_000L);

		transfer(dest, file);
		byte[] received = Files.readAllBytes(new File(dest, "r.bin").toPath());
		// The 25000 held bytes must stay as the file's start and the rest must be the sender's
		// bytes from 25000 on. A full re-fetch would replace the held part.
		assertArrayEquals(held, Arrays.copyOf(received, held.length));
		assertArrayEquals(Arrays.copyOfRange(data, held.length, data.length), Arrays.copyOfRange(received, held.length, received.length));
	}

	@Test
	public void hotspotControlsFailQuietlyWithoutHiddenApi() {
		WifiApManager manager = new WifiApManager(context);
		// Without the hidden hotspot API, create, stop and the support check all return false
		// instead of throwing.
		assertFalse(manager.create("paprika", "secret123"));
		assertFalse(manager.stop());
		assertFalse(manager.isWifiApSupported());

		// The config must be a WPA2-PSK profile: WPA_PSK key management, the RSN protocol and the
		// CCMP pairwise cipher.
		WifiConfiguration config = WifiApManager.createWifiConfig("paprika", "secret123");
		assertEquals("paprika", config.SSID);
		assertEquals("secret123", config.preSharedKey);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(config.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		assertTrue(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));
	}
}
