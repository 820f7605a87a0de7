/*
 * Tests transfers between two devices of the same user, a phone and a laptop, which both log in as
 * "hal". The requesting task runs in the background on the phone. The laptop finds the request
 * through its push listener, which gives the key, and answers with a response task limited to the
 * folders in sharedPaths. The laptop uses its own cache folder so that listing caches do not mix
 * with the phone's. Tests also cover path checks, expired keys, cached file listings and the need
 * for a logged-in user.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MyDeviceTaskTest extends StubTest {
	AuthTokenValue phone, laptop;
	File share;
	/** The laptop's own cache folder: the two devices share one app sandbox here. */
	android.content.Context laptopContext;

	@Before
	public void twoDevicesOfOneUser() throws Exception {
		register("hal", "secret");
		phone = loggedIn("hal", "secret");
		laptop = loggedIn("hal", "secret");
		share = dir("share");
		File laptopCache = dir("laptop-cache");
		laptopContext = new android.content.ContextWrapper(context) {
			@Override
			public File getCacheDir() {
				return laptopCache;
			}
		};
	}

	Map<String, String> sharedPaths() {
		// The laptop shares a single folder that appears to the phone as "/Share".
		return Collections.singletonMap("Share", share.getPath());
	}

	/** The key of the first notice of this kind that the device fetches, as its push listener reports it. */
	String notice(AuthTokenValue device, int kind) throws Exception {
		// Each attempt runs a non-repeating push listener once and looks for the first
		// notification of this kind. The loop tries up to 100 times, 100 ms apart, and returns
		// null if no notice arrives.
		for (int i = 0; i < 100; i++) {
			PushListenerTask listener = new PushListenerTask(context, false);
			listener.setOption(PushListenerTask.Option.PUSH_SERVER, server.pushUrl());
			Object key = run(listener, device).value(PushListenerTask.State.NOTIFICATION, kind);
			if (key != Events.NONE) return (String) key;
			Thread.sleep(100);
		}
		return null;
	}

	/** The laptop answers the phone's next request with its shared folder. */
	Events respond(UploadResTask.IOption option) throws Exception {
		// The response uses laptopContext, so whatever it caches goes into the laptop's folder.
		UploadResTask res = new UploadResTask(laptopContext, notice(laptop, PushListenerTask.DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD));
		if (option != null) res.setOptionValues(option);
		res.setOption(UploadResTask.Option.SHARED_PATHS, sharedPaths());
		return run(res, laptop);
	}

	@Test
	public void pushFilesIntoASharedFolderOfAnOwnDevice() throws Exception {
		byte[] data = bytes(3000, 1);
		File file = write(new File(dir("src"), "a.txt"), data, 1_500_000_000_000L);
		UploadReqTask req = prepared(new UploadReqTask(context, laptop.getDeviceId(), new File[] { file }, "/Share/in"));
		req.setAuthTokenValue(phone);
		// The request is only started, because it waits for the laptop's answer; it is finished
		// only after the laptop has answered.
		Events sent = Events.start(req);

		DownloadResTask res = new DownloadResTask(context, notice(laptop, PushListenerTask.DetailedState.NOTIFICATION_REQUEST_UPLOAD));
		res.setOption(DownloadResTask.Option.SHARED_PATHS, sharedPaths());
		Events received = run(res, laptop);
		assertEquals(received.toString(), SUCCESS, received.last());
		assertEquals(SUCCESS, sent.finish(req).last());
		// "/Share/in" maps to the "in" subfolder of the shared folder, which the transfer creates.
		assertArrayEquals(data, Files.readAllBytes(new File(share, "in/a.txt").toPath()));
		assertEquals(phone.getDeviceId(), ((DownloadResTask.DeviceInfo) res.getValue(DownloadResTask.Value.PEER_DEVICE_INFO)).getDeviceId());

		UploadReqTask climbing = prepared(new UploadReqTask(context, laptop.getDeviceId(), new File[] { file }, "/Share/../out"));
		climbing.setAuthTokenValue(phone);
		Events.start(climbing);
		res = new DownloadResTask(context, notice(laptop, PushListenerTask.DetailedState.NOTIFICATION_REQUEST_UPLOAD));
		res.setOption(DownloadResTask.Option.SHARED_PATHS, sharedPaths());
		Events refused = run(res, laptop);
		// A target that climbs out of "/Share" with ".." is refused, and nothing is created next
		// to the shared folder.
		assertTrue(refused.toString(), refused.has(ERROR, DownloadTask.DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, refused.last());
		assertTrue(!new File(share.getParentFile(), "out").exists());
		// The refused request is still waiting on the phone, so it is cancelled and awaited before
		// the next step.
		climbing.cancel();
		climbing.await();

		// The phone gives up and its key expires before the laptop finds it: the last of ten lookups ends the task.
		UploadReqTask expired = prepared(new UploadReqTask(context, laptop.getDeviceId(), new File[] { file }, "/Share/in"));
		expired.setAuthTokenValue(phone);
		Events.start(expired);
		String key = notice(laptop, PushListenerTask.DetailedState.NOTIFICATION_REQUEST_UPLOAD);
		expired.cancel();
		expired.await();
		// Setting the expiry to 0 makes the key look expired to the server.
		server.key(key).expires = 0;
		res = new DownloadResTask(context, key);
		res.setOption(DownloadResTask.Option.SHARED_PATHS, sharedPaths());
		Events missing = run(res, laptop);
		assertTrue(missing.toString(), missing.has(ERROR, DownloadTask.DetailedState.ERROR_NO_EXIST_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, missing.last());
	}

	@Test
	public void fetchFilesFromAnOwnDevice() throws Exception {
		byte[] data = bytes(5000, 2);
		write(new File(share, "docs/b.bin"), data, 1_500_000_000_000L);
		File dest = dir("dest");
		DownloadReqTask req = prepared(new DownloadReqTask(context, laptop.getDeviceId(), new String[] { "/Share/docs/b.bin" }, android.net.Uri.fromFile(dest)));
		req.setAuthTokenValue(phone);
		Events received = Events.start(req);
		// respond(null) answers with the laptop's default options plus the shared folders.
		assertEquals(SUCCESS, respond(null).last());
		assertEquals(SUCCESS, received.finish(req).last());
		assertArrayEquals(data, Files.readAllBytes(new File(dest, "b.bin").toPath()));
	}

	GetFileListTask.FileEntry[] list(String path, boolean force, boolean answered, UploadResTask.IOption option) throws Exception {
		// When `force` is false the phone may answer from its cached listing without asking the
		// laptop. `answered` says whether the laptop must respond during this call.
		GetFileListTask task = prepared(new GetFileListTask(context, laptop.getDeviceId(), path, force));
		task.setAuthTokenValue(phone);
		// Thumbnails are requested only when an option is given, and that same option is then used
		// for the laptop's answer.
		if (option != null) task.setOption(GetFileListTask.Option.THUMBNAIL_TYPE, "jpg");
		Events events = Events.start(task);
		if (answered) respond(option);
		assertEquals(events.finish(task).toString(), SUCCESS, events.last());
		return (GetFileListTask.FileEntry[]) task.getValue(GetFileListTask.Value.FILE_INFO);
	}

	static List<String> describe(GetFileListTask.FileEntry[] entries) {
		List<String> described = new ArrayList<>();
		// Each entry is written as path, type and size, plus "thumb" and the thumbnail length when
		// there is a thumbnail.
		for (GetFileListTask.FileEntry e : entries) described.add(e.path + " " + e.type + " " + e.size + (e.thumbnail == null ? "" : " thumb" + e.thumbnail.length));
		return described;
	}

	@Test
	public void listFoldersOfAnOwnDevice() throws Exception {
		write(new File(share, "b.txt"), bytes(20, 3), 1_500_000_000_000L);
		write(new File(share, "a.txt"), bytes(10, 4), 1_500_000_000_000L);
		new File(share, "zdir").mkdirs();
		// The proxy stands in for the laptop's options. Its thumbnail is as many bytes as the file
		// name has characters, so "a.txt" gives 5, which is what "thumb5" checks.
		UploadResTask.IOption thumbnails = (UploadResTask.IOption) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UploadResTask.IOption.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getFileThumbnail": return new byte[((File) args[0]).getName().length()];
						case "getSharedPaths": return sharedPaths();
						case "getSaveToServerTimeout": case "getKeyType": return 0;
						case "isUsingParallelTransfer": case "isWatchReceivedFile": return false;
						default: return null;
					}
				});

		// The root lists only the shared folder names, as directories of size 0.
		assertEquals(Arrays.asList("/Share DIR 0"), describe(list("/", false, true, null)));
		// The directory comes before the files, and the files are in name order.
		assertEquals(Arrays.asList("/Share/zdir DIR 0", "/Share/a.txt FILE 10 thumb5", "/Share/b.txt FILE 20 thumb5"),
				describe(list("/Share", false, true, thumbnails)));

		int asked = server.hits("mydevice/download");
		// An unforced listing of the same path is served from the cache: the laptop does not
		// answer and the request count does not change.
		assertEquals(3, list("/Share", false, false, null).length);
		assertEquals(asked, server.hits("mydevice/download"));
		write(new File(share, "c.txt"), bytes(30, 5), 1_500_000_000_000L);
		// Forcing the listing asks the laptop again, which picks up the new c.txt and adds one
		// request.
		assertEquals(4, list("/Share", true, true, null).length);
		assertEquals(asked + 1, server.hits("mydevice/download"));

		File cache = new File(context.getCacheDir(), ".mydevice");
		// Overwriting every cached listing with text that is not valid JSON makes the next
		// unforced listing fail with ERROR_WRONG_FILE_LIST.
		for (File f : cache.listFiles()) Files.write(f.toPath(), "{ not a listing".getBytes());
		GetFileListTask broken = prepared(new GetFileListTask(context, laptop.getDeviceId(), "/Share"));
		broken.setAuthTokenValue(phone);
		Events events = Events.run(broken);
		assertTrue(events.has(ERROR, GetFileListTask.DetailedState.ERROR_WRONG_FILE_LIST));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
	}

	@Test
	public void ownDeviceTasksNeedALoggedInUser() {
		AuthTokenValue nobody = new AuthTokenValue();
		// Both the requesting side and the answering side refuse a holder with no user, and they
		// do so with ERROR_REQUIRED_LOGIN.
		Events events = run(new DownloadReqTask(context, laptop.getDeviceId(), new String[] { "/Share/x" }), nobody);
		assertTrue(events.toString(), events.has(ERROR, AuthBaseTask.DetailedState.ERROR_REQUIRED_LOGIN));
		events = run(new DownloadResTask(context, "100001"), nobody);
		assertTrue(events.toString(), events.has(ERROR, AuthBaseTask.DetailedState.ERROR_REQUIRED_LOGIN));
	}
}
