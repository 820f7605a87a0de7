/*
 * Tests downloads of link-sharing keys through the partner service, which the test server starts
 * before each test. The wrapper task hands these keys to its link-sharing delegate. The partner
 * sign-in and the key's authorization are cached in the "link_sharing" preferences and reused by
 * later downloads. Expired access tokens are refreshed, and a wrong cached authorization ends the
 * download.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class LinkSharingTaskTest extends StubTest {

	@Before
	public void startPartner() throws Exception {
		server.startPartner();
	}

	/**
	 * The task is prepared, then run directly, and writes into `dest` through a file Uri.
	 */
	Events download(String key, File dest) {
		return Events.run(prepared(new DownloadWrapperTask(context, key, Uri.fromFile(dest))));
	}

	@Test
	public void wrapperHandsLinkSharingKeysToTheDelegateAndCachesThePartnerSignIn() throws Exception {
		byte[] one = bytes(3000, 1), two = bytes(4000, 2);
		server.share("abc123", "authz-1", "one.jpg", one);
		server.share("def456", "authz-2", "two.jpg", two);

		File dest = dir("dest");
		Events events = download("abc123", dest);
		assertTrue(events.toString(), events.has(BaseTask.State.FINISHED, SUCCESS));
		assertTrue(events.has(TransferTask.State.TRANSFERRING, TransferTask.DetailedState.TRANSFERRING_END_FILE));
		assertArrayEquals(one, Files.readAllBytes(new File(dest, "one.jpg").toPath()));

		SharedPreferences cached = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
		assertEquals("authz-1", cached.getString("auth_key", null));
		// Each of these sign-in values must be cached after the first download.
		for (String name : new String[] { "samsung_uid", "refresh_token", "access_token", "share_server" }) assertNotNull(name, cached.getString(name, null));

		assertTrue(download("def456", dest).has(BaseTask.State.FINISHED, SUCCESS));
		assertArrayEquals(two, Files.readAllBytes(new File(dest, "two.jpg").toPath()));
		// The second share downloads with the cached sign-in, so the partner has seen only one
		// registration.
		assertEquals(1, server.registrations.get());
	}

	@Test
	public void expiredTokenIsRefreshedAndWrongAuthKeyEndsTheTask() throws Exception {
		byte[] data = bytes(2000, 3);
		server.share("ghi789", "authz-3", "three.jpg", data);
		File dest = dir("dest");
		assertTrue(download("ghi789", dest).has(BaseTask.State.FINISHED, SUCCESS));

		server.expireAccessTokens();
		// The file is deleted so that the next download has to write it again and the byte check
		// reads fresh data.
		new File(dest, "three.jpg").delete();
		assertTrue(download("ghi789", dest).has(BaseTask.State.FINISHED, SUCCESS));
		assertEquals(1, server.refreshes.get());
		assertArrayEquals(data, Files.readAllBytes(new File(dest, "three.jpg").toPath()));

		// Saving a wrong authorization for the key makes the next download fail with
		// ERROR_NO_EXIST_KEY instead of fetching the file.
		DownloadLinkSharingTask.saveAuthKey(context, "not-the-key", "partner");
		Events events = Events.run(prepared(new DownloadLinkSharingTask(context, "ghi789", Uri.fromFile(dir("wrong")))));
		assertTrue(events.toString(), events.has(BaseTask.State.ERROR, DownloadTask.DetailedState.ERROR_NO_EXIST_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
	}
}
