/*
 * Tests the tasks that work on relay keys: reading a key's file list, listing the keys a user
 * uploaded, deleting keys and renewing them. Each test first uploads files through the shared
 * upload helpers, which return the key, and then checks both the task's values and the server's
 * record for that key. Key 999999 stands for a key the server does not hold.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class KeyTaskTest extends StubTest {

	/** KeyInfoResult keeps its fields private; the test reads them as they are. */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	File file(String name, int size) throws Exception {
		// Every file is `size` bytes long and has its modification time set to 1_500_000_000_000
		// ms, so the key info should report that time in seconds as 1_500_000_000.
		return write(new File(dir("src"), name), bytes(size, size), 1_500_000_000_000L);
	}

	@Test
	public void queryKeyInfoReadsTheRelay() throws Exception {
		String key = upload(TransferTask.Mode.UPLOAD, file("a.txt", 10), file("b.txt", 20));
		QueryKeyInfoTask task = new QueryKeyInfoTask(context, key);
		assertEquals(SUCCESS, run(task, new AuthTokenValue()).last());
		Object info = task.getValue(QueryKeyInfoTask.Value.KEY_INFO);
		assertEquals(key, field(info, "key"));
		// The expiry reported by the task must match the server's own record for the key.
		assertEquals(server.key(key).expires, field(info, "expiresTime"));
		Object[] files = (Object[]) field(info, "files");
		// Files come back in upload order, each with its name, size and time in seconds.
		assertEquals(Arrays.asList("a.txt", 10L, 1_500_000_000L, "b.txt", 20L, 1_500_000_000L), Arrays.asList(
				field(files[0], "name"), field(files[0], "size"), field(files[0], "time"),
				field(files[1], "name"), field(files[1], "size"), field(files[1], "time")));

		assertTrue(run(new QueryKeyInfoTask(context, "999999"), new AuthTokenValue()).has(ERROR, QueryKeyInfoTask.DetailedState.ERROR_NO_EXIST_KEY));
	}

	@Test
	public void queryUploadKeyListsTheUsersKeys() throws Exception {
		register("ann", "secret");
		AuthTokenValue ann = loggedIn("ann", "secret");
		String first = upload(TransferTask.Mode.UPLOAD, ann, file("a.txt", 10), file("b.txt", 20));
		String second = upload(TransferTask.Mode.UPLOAD, ann, file("c.txt", 30));
		// This upload has no holder, so its key does not belong to ann and must not appear in her
		// list.
		upload(TransferTask.Mode.UPLOAD, file("other.txt", 40));

		QueryUploadKeyTask task = new QueryUploadKeyTask(context);
		assertEquals(SUCCESS, run(task, ann).last());
		Map<String, String> listed = new HashMap<>();
		for (QueryUploadKeyTask.UploadedKey k : (QueryUploadKeyTask.UploadedKey[]) task.getValue(QueryUploadKeyTask.Value.KEY_INFO)) {
			// A key from another device would carry the "other device " prefix and so fail to
			// match the expected map.
			StringBuilder files = new StringBuilder(k.deviceId.equals(ann.getDeviceId()) ? "" : "other device ");
			for (QueryUploadKeyTask.UploadedKey.UploadedFile f : k.files) files.append(f.name).append(':').append(f.size).append(' ');
			listed.put(k.key, files.toString().trim());
		}
		Map<String, String> expected = new HashMap<>();
		expected.put(first, "a.txt:10 b.txt:20");
		expected.put(second, "c.txt:30");
		assertEquals(expected, listed);
	}

	@Test
	public void deleteKeysKeepsWhatTheServerDeleted() throws Exception {
		AuthTokenValue device = new AuthTokenValue();
		String one = upload(TransferTask.Mode.UPLOAD, device, file("a.txt", 10));
		DeleteKeyTask single = new DeleteKeyTask(context, one);
		assertEquals(SUCCESS, run(single, device).last());
		// After deletion, a download of the same key fails with ERROR_NO_EXIST_KEY.
		assertArrayEquals(new String[] { one }, (String[]) single.getValue(DeleteKeyTask.Value.DETECTED_KEYS));
		assertTrue(Events.run(prepared(new DownloadTask(context, one, android.net.Uri.fromFile(dir("dest")))))
				.has(ERROR, DownloadTask.DetailedState.ERROR_NO_EXIST_KEY));

		String two = upload(TransferTask.Mode.UPLOAD, device, file("b.txt", 10));
		String three = upload(TransferTask.Mode.UPLOAD, device, file("c.txt", 10));
		DeleteKeyTask batch = new DeleteKeyTask(context, new String[] { two, "999999", three });
		assertEquals(SUCCESS, run(batch, device).last());
		// The unknown key in the middle is dropped, and the keys that were really deleted are
		// reported in their given order.
		assertArrayEquals(new String[] { two, three }, (String[]) batch.getValue(DeleteKeyTask.Value.DETECTED_KEYS));

		assertTrue(run(new DeleteKeyTask(context, "999999"), device).has(ERROR, DeleteKeyTask.DetailedState.ERROR_NO_EXIST_KEY));
	}

	@Test
	public void renewKeyMovesTheExpiryOn() throws Exception {
		AuthTokenValue device = new AuthTokenValue();
		String key = upload(TransferTask.Mode.UPLOAD, device, file("a.txt", 10));
		// The lifetime is measured before the expiry is moved back 1000 s. That move makes a
		// renewal visible, since a correct renewal resets the expiry to the update time plus the
		// full lifetime.
		long lifetime = server.key(key).expires - server.key(key).created;
		server.key(key).expires -= 1000;

		RenewKeyTask task = new RenewKeyTask(context, key);
		assertEquals(SUCCESS, run(task, device).last());
		long updated = (Long) task.getValue(RenewKeyTask.Value.UPDATED_TIME);
		assertEquals(key, task.getValue(RenewKeyTask.Value.RENEWED_KEYS));
		assertEquals(updated + lifetime, server.key(key).expires);
		// The renewed timeout is checked against the current time in seconds, allowing 2 s for the
		// run.
		assertEquals(System.currentTimeMillis() / 1000 + lifetime, (Long) task.getValue(RenewKeyTask.Value.RENEWED_TIMEOUT), 2);

		// A fresh AuthTokenValue is a different device from the uploader, so renewing is refused
		// with ERROR_INVALID_PERMISSION.
		assertTrue(run(new RenewKeyTask(context, key), new AuthTokenValue()).has(ERROR, RenewKeyTask.DetailedState.ERROR_INVALID_PERMISSION));
		assertTrue(run(new RenewKeyTask(context, "999999"), device).has(ERROR, RenewKeyTask.DetailedState.ERROR_NO_EXIST_KEY));
	}
}
