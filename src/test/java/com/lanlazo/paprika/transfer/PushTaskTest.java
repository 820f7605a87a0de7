/*
 * Tests pushing keys to other devices and listening for push notifications. Receivers are first
 * made known to the server by one UpdateDeviceTask run. The listener task runs in the background,
 * and the test uses Events.await to pump its events until a matching notification arrives.
 * waitSubscribed polls the server before each trigger so that a notification is not sent before
 * the listener can receive it.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class PushTaskTest extends StubTest {
	static final int NOTIFICATION = PushListenerTask.State.NOTIFICATION;

	String key() throws Exception {
		// Every key holds one file of 100 bytes, which QueryPushKeyTask reports as the file size.
		return upload(TransferTask.Mode.UPLOAD, write(new File(dir("src"), "p.txt"), bytes(100, 1), 1_500_000_000_000L));
	}

	/** A device that has logged in once, so the server knows it. */
	AuthTokenValue device() {
		AuthTokenValue holder = new AuthTokenValue();
		run(new UpdateDeviceTask(context), holder);
		return holder;
	}

	PushListenerTask listener(AuthTokenValue device) {
		PushListenerTask task = new PushListenerTask(context);
		task.setOption(PushListenerTask.Option.PUSH_SERVER, server.pushUrl());
		task.setApiServer(server.apiUrl());
		task.setAuthTokenValue(device);
		return task;
	}

	void waitSubscribed(AuthTokenValue device) throws InterruptedException {
		// Polls for up to 200 × 50 ms, about 10 s, and returns without failing if the device never
		// subscribes.
		for (int i = 0; i < 200 && !server.subscribed.contains(device.getDeviceId()); i++) Thread.sleep(50);
	}

	@Test
	public void pushKeyReachesKnownDevicesOnly() throws Exception {
		String key = key();
		AuthTokenValue receiver = device();
		assertEquals(SUCCESS, run(new PushKeyTask(context, key, receiver.getDeviceId(), "hi", null), new AuthTokenValue()).last());
		// A push to a device id the server does not know fails with ERROR_SEND_KEY_FAILED.
		Events unknown = run(new PushKeyTask(context, key, "no-such-device", "hi", null), new AuthTokenValue());
		assertTrue(unknown.has(ERROR, PushKeyTask.DetailedState.ERROR_SEND_KEY_FAILED));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, unknown.last());
	}

	@Test
	public void listenerReportsPendingAndLiveKeysUntilCancelled() throws Exception {
		String pending = key(), live = key();
		AuthTokenValue receiver = device();
		// This key is pushed before the listener starts, so the listener must report it as a key
		// that was already waiting.
		run(new PushKeyTask(context, pending, receiver.getDeviceId(), null, null), new AuthTokenValue());

		PushListenerTask task = listener(receiver);
		Events events = Events.start(task);
		assertTrue(events.await(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY, pending::equals));
		waitSubscribed(receiver);
		// This key is pushed only after the subscription, so it must arrive as a live
		// notification.
		run(new PushKeyTask(context, live, receiver.getDeviceId(), null, null), new AuthTokenValue());
		assertTrue(events.toString(), events.await(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY, live::equals));

		task.cancel();
		assertEquals(BaseTask.DetailedState.FINISHED_CANCEL, events.finish(task).last());
	}

	@Test
	public void queryPushKeyReadsSenderCommentAndThumbnail() throws Exception {
		AuthTokenValue sender = new AuthTokenValue(), receiver = device();
		UpdateDeviceTask named = new UpdateDeviceTask(context);
		named.setOption(AuthBaseTask.Option.PROFILE_NAME, "Sender");
		run(named, sender);
		String key = key();
		byte[] inline = bytes(40, 2);
		// The sender is named "Sender" and sends a comment and an inline thumbnail, and the
		// receiver's query must return all three.
		run(new PushKeyTask(context, key, receiver.getDeviceId(), "for you", inline), sender);

		QueryPushKeyTask query = new QueryPushKeyTask(context, key);
		assertEquals(SUCCESS, run(query, receiver).last());
		QueryPushKeyTask.KeyInfo info = (QueryPushKeyTask.KeyInfo) query.getValue(QueryPushKeyTask.Value.KEY_INFO);
		assertEquals(key, info.getKey());
		assertEquals(sender.getDeviceId(), info.getDeviceId());
		assertEquals("Sender", info.getProfileName());
		assertEquals("for you", info.getComment());
		assertEquals(1, info.getFileNumber());
		assertEquals(100, info.getFileSize());
		assertArrayEquals(inline, info.getThumbnail());

		byte[] uploaded = bytes(60, 3);
		UploadTask up = prepared(new UploadTask(context, new File[] { write(new File(dir("src"), "q.txt"), bytes(10, 4), 1_000L) }, TransferTask.Mode.UPLOAD, uploaded));
		Events.run(up);
		String withUrl = (String) up.getValue(TransferTask.Value.KEY);
		// The task waits up to about 5 s for the server to hold the uploaded thumbnail before
		// pushing.
		for (int i = 0; i < 100 && server.thumbnail(withUrl) == null; i++) Thread.sleep(50);
		// No inline thumbnail is sent this time, so the query must return the thumbnail that was
		// uploaded with the files.
		run(new PushKeyTask(context, withUrl, receiver.getDeviceId(), null, null), sender);
		query = new QueryPushKeyTask(context, withUrl);
		run(query, receiver);
		assertArrayEquals(uploaded, ((QueryPushKeyTask.KeyInfo) query.getValue(QueryPushKeyTask.Value.KEY_INFO)).getThumbnail());

		assertTrue(run(new QueryPushKeyTask(context, "999999"), receiver).has(ERROR, QueryPushKeyTask.DetailedState.ERROR_NO_EXIST_KEY));
	}

	@Test
	public void replyPushKeyReachesTheServer() throws Exception {
		String accepted = key(), ignored = key();
		AuthTokenValue receiver = device();
		assertEquals(SUCCESS, run(new ReplyPushKeyTask(context, accepted, true), receiver).last());
		assertEquals(SUCCESS, run(new ReplyPushKeyTask(context, ignored, false), receiver).last());
		// Accepting a key is recorded as "accept", and declining it as "ignore".
		assertEquals("accept", server.key(accepted).pushReply);
		assertEquals("ignore", server.key(ignored).pushReply);
	}

	@Test
	public void watchingSenderAndUsersDevicesAreNotified() throws Exception {
		register("gus", "secret");
		AuthTokenValue sender = loggedIn("gus", "secret");
		UploadTask up = prepared(new UploadTask(context, new File[] { write(new File(dir("src"), "w.txt"), bytes(10, 5), 1_000L) }, TransferTask.Mode.UPLOAD));
		up.setAuthTokenValue(sender);
		// Watching the key asks the server to tell the uploader when someone downloads it.
		up.setOption(UploadTask.Option.IS_WATCH_RECEIVED_FILE, true);
		Events.run(up);
		String key = (String) up.getValue(TransferTask.Value.KEY);

		PushListenerTask task = listener(sender);
		Events events = Events.start(task);
		waitSubscribed(sender);
		AuthTokenValue receiver = new AuthTokenValue();
		DownloadTask down = new DownloadTask(context, key, Uri.fromFile(dir("dest")));
		assertEquals(SUCCESS, run(down, receiver).last());
		// The notification must name both the downloaded key and the device that downloaded it.
		assertTrue(events.toString(), events.await(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED,
				v -> key.equals(((PushListenerTask.ReceivedPeerInfo) v).getKey()) && receiver.getDeviceId().equals(((PushListenerTask.ReceivedPeerInfo) v).getDeviceId())));

		// Each state-change check below starts only once the sender is subscribed again, and each
		// one matches on the other device's id and on whether it was registered or removed.
		waitSubscribed(sender);
		AuthTokenValue other = loggedIn("gus", "secret");
		assertTrue(events.await(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED,
				v -> ((PushListenerTask.MyDeviceInfo) v).isRegistered() && other.getDeviceId().equals(((PushListenerTask.MyDeviceInfo) v).getId())));
		waitSubscribed(sender);
		run(new LogoutUserTask(context), other);
		assertTrue(events.await(NOTIFICATION, PushListenerTask.DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED,
				v -> !((PushListenerTask.MyDeviceInfo) v).isRegistered() && other.getDeviceId().equals(((PushListenerTask.MyDeviceInfo) v).getId())));
		task.cancel();
		events.finish(task);
	}
}
