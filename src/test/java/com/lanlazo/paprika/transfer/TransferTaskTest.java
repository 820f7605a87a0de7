/*
 * Tests the key-based transfer tasks end to end against the in-process server that StubTest
 * starts. UploadTask is run in upload, direct and hybrid modes, and DownloadTask with renaming,
 * resume, name and pattern filters, errors and cancel. DownloadWrapperTask, analytics callbacks
 * and thumbnails are covered as well. Each test writes seeded random files under the app's files
 * folder, sends them to get a key, receives that key into a fresh folder, then compares names,
 * bytes and modification times. Events.run waits for a task's reported states, while Events.start
 * with finish lets a sender and a receiver run at the same time.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanlazo.paprika.transfer.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class TransferTaskTest extends StubTest {

	/** Every file below dir, as paths relative to it. */
	static TreeSet<String> listing(File dir) {
		TreeSet<String> names = new TreeSet<>();
		for (File f : dir.listFiles()) {
			// Recurses into each subfolder and prefixes its entries with the folder's name and a
			// slash, so b.bin inside sub lists as sub/b.bin. Folders themselves never appear, and
			// an empty folder adds nothing. The TreeSet keeps the names sorted and unique, so
			// tests can compare against a fixed set.
			if (f.isDirectory()) for (String n : listing(f)) names.add(f.getName() + "/" + n);
			else names.add(f.getName());
		}
		return names;
	}

	/** The key once the sender has it from the server. */
	static String keyOf(UploadTask task) throws InterruptedException {
		// Polls every 50 ms for at most 200 rounds, about 10 s, because a started task sets its
		// key on another thread. After that it returns whatever is there, which can still be null.
		for (int i = 0; i < 200 && task.getValue(TransferTask.Value.KEY) == null; i++) Thread.sleep(50);
		return (String) task.getValue(TransferTask.Value.KEY);
	}

	Events download(String key, File dest) {
		// prepared points the task at the test server and hands it a fresh AuthTokenValue, so each
		// receiver acts as a new device.
		return Events.run(prepared(new DownloadTask(context, key, Uri.fromFile(dest))));
	}

	@Test
	public void uploadModeSendsFilesAndDownloadWritesThemIntoTheFolder() throws Exception {
		File src = dir("src");
		byte[] a = bytes(3000, 1), b = bytes(70000, 2);
		// Times are in milliseconds and are checked again on the received copies, so they must
		// survive the transfer.
		write(new File(src, "a.txt"), a, 1_500_000_000_000L);
		write(new File(src, "sub/b.bin"), b, 2_200_000_000_000L);
		// The folder goes out with its contents, so b.bin travels as sub/b.bin while a.txt keeps
		// its bare name.
		UploadTask up = prepared(new UploadTask(context, new File[] { new File(src, "a.txt"), new File(src, "sub") }, TransferTask.Mode.UPLOAD));
		// For upload keys the test server takes the lifetime from the request's timeout field; the
		// 3600 is asserted as the key timeout below.
		up.setOption(UploadTask.Option.SERVER_TIMEOUT, 3600);
		Events sent = Events.run(up);

		String key = (String) up.getValue(TransferTask.Value.KEY);
		assertEquals(SUCCESS, sent.last());
		// The key is also reported during PREPARING with detailed state PREPARING_UPDATED_KEY, and
		// that event's value must equal the final key.
		assertEquals(key, sent.value(AuthBaseTask.State.PREPARING, TransferTask.DetailedState.PREPARING_UPDATED_KEY));
		// The expected link is the API URL with api/v1/ replaced by link/, followed by the key,
		// matching the link the test server returns.
		assertEquals(server.apiUrl().replace("api/v1/", "link/") + key, up.getValue(UploadTask.Value.LINK_URL));
		assertEquals(3600L, up.getValue(UploadTask.Value.KEY_TIMEOUT));
		HashSet<String> transferred = new HashSet<>();
		// states and values are parallel lists. Entry i holds its detailed state at index 1 and
		// its value at values.get(i), so each TRANSFERRING_END_FILE carries the FileState of the
		// file just finished.
		for (int i = 0; i < sent.states.size(); i++) {
			if (sent.states.get(i)[1] == TransferTask.DetailedState.TRANSFERRING_END_FILE) transferred.add(((TransferTask.FileState) sent.values.get(i)).getPathName());
		}
		assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub/b.bin")), transferred);

		File dest = dir("dest");
		assertEquals(SUCCESS, download(key, dest).last());
		assertEquals(new TreeSet<>(Arrays.asList("a.txt", "sub/b.bin")), listing(dest));
		assertArrayEquals(a, Files.readAllBytes(new File(dest, "a.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));
		assertEquals(1_500_000_000_000L, new File(dest, "a.txt").lastModified());
		assertEquals(2_200_000_000_000L, new File(dest, "sub/b.bin").lastModified());
	}

	@Test
	public void directModeWaitsForReceiverOrEndsWithNoRequest() throws Exception {
		byte[] data = bytes(5000, 3);
		File file = write(new File(dir("src"), "d.bin"), data, 1_500_000_000_000L);
		UploadTask up = prepared(new UploadTask(context, new File[] { file }, TransferTask.Mode.DIRECT));
		// Started rather than run, so a receiver can be paired with this sender while it is still
		// running.
		Events sent = Events.start(up);
		String key = keyOf(up);
		// 1.5 s exceeds the server's default holdMillis of 1000 ms. By now the sender has made its
		// send transfer call and been held with no receiver.
		Thread.sleep(1500);
		assertTrue(server.relayCalls.contains("send transfer"));
		assertFalse(server.key(key).receiverAsked);

		File dest = dir("dest");
		assertEquals(SUCCESS, download(key, dest).last());
		assertEquals(SUCCESS, sent.finish(up).last());
		assertArrayEquals(data, Files.readAllBytes(new File(dest, "d.bin").toPath()));

		// Direct keys at the server now live 2 s instead of 600, so this lone sender's key runs
		// out almost at once.
		server.directTimeout = 2;
		Events alone = Events.run(prepared(new UploadTask(context, new File[] { file }, TransferTask.Mode.DIRECT)));
		assertTrue(alone.toString(), alone.has(ERROR, UploadTask.DetailedState.ERROR_NO_REQUEST));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, alone.last());
	}

	@Test
	public void hybridModeRunsBothSessionsAndReceiverGetsFilesOnce() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports an active, connected Wi-Fi network while the hybrid upload runs; the server must
		// then see a direct send leg as well as the upload's completion.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		byte[] data = bytes(20000, 4);
		String key = upload(TransferTask.Mode.HYBRID, write(new File(dir("src"), "h.bin"), data, 1_500_000_000_000L));
		assertTrue(server.relayCalls.toString(), server.relayCalls.contains("send transfer direct"));
		assertTrue(server.relayCalls.contains("send complete"));

		File dest = dir("dest");
		assertEquals(SUCCESS, download(key, dest).last());
		assertArrayEquals(data, Files.readAllBytes(new File(dest, "h.bin").toPath()));
		// gets counts the data GETs the server answered. A count of 1 means the receiver fetched
		// the file once, even though two sessions offered it.
		assertEquals(1, server.key(key).files.get(0).gets.get());
	}

	/** A file to send under a name of the sender's choosing. */
	static UploadTask.FileInfo named(File file, String name) {
		return new UploadTask.FileInfo() {
			// Lets the name sent differ from the file on disk.
			public Uri getUri() { return Uri.fromFile(file); }
			public String getFileName() { return name; }
			public long getLength() { return file.length(); }
			// Converts milliseconds to seconds, so 1_500_000_000_000 becomes 1_500_000_000.
			public long getLastModified() { return file.lastModified() / 1000; }
		};
	}

	@Test
	public void receiverRenamesDuplicatesResumesFiltersAndStaysInsideFolder() throws Exception {
		File src = dir("src");
		byte[] dup = bytes(100, 5), part = bytes(50000, 6), up = bytes(10, 7), log = bytes(20, 8);
		// Stored as 1 to 4 but sent as dup.txt, part.bin, ../../up.txt and note.log. These
		// exercise renaming, resume, a path that climbs out of the folder, and the name filter.
		List<UploadTask.FileInfo> files = Arrays.asList(
				named(write(new File(src, "1"), dup, 1_500_000_000_000L), "dup.txt"),
				named(write(new File(src, "2"), part, 1_500_000_000_000L), "part.bin"),
				named(write(new File(src, "3"), up, 1_500_000_000_000L), "../../up.txt"),
				named(write(new File(src, "4"), log, 1_500_000_000_000L), "note.log"));
		UploadTask upload = prepared(new UploadTask(context, files, TransferTask.Mode.UPLOAD));
		assertEquals(SUCCESS, Events.run(upload).last());
		String key = (String) upload.getValue(TransferTask.Value.KEY);

		File dest = dir("dest");
		// A one-byte dup.txt is already there. The received copy must arrive as dup(1).txt, and
		// this file must keep its single byte.
		write(new File(dest, "dup.txt"), new byte[] { 9 }, 1_000L);
		DownloadTask task = prepared(new DownloadTask(context, key, Uri.fromFile(dest)));
		// The DownloadFileState is built only to learn the temporary path the receiver uses for
		// part.bin. The first 20000 of its 50000 bytes are planted there.
		Uri temp = task.new DownloadFileState(context, Uri.fromFile(new File(dest, "part.bin")), "part.bin", 0, part.length, 0, false).getTempFile();
		write(com.lanlazo.paprika.transfer.storage.FileHelper.toFile(temp), Arrays.copyOf(part, 20000), 1_000L);
		assertEquals(SUCCESS, Events.run(task).last());

		// ../../up.txt lands as up.txt inside dest, so no received file may be written outside the
		// chosen folder.
		assertEquals(new TreeSet<>(Arrays.asList("dup.txt", "dup(1).txt", "part.bin", "up.txt", "note.log")), listing(dest));
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(dest, "dup.txt").toPath()));
		assertArrayEquals(dup, Files.readAllBytes(new File(dest, "dup(1).txt").toPath()));
		assertArrayEquals(part, Files.readAllBytes(new File(dest, "part.bin").toPath()));
		assertArrayEquals(up, Files.readAllBytes(new File(dest, "up.txt").toPath()));
		// Proves the resume asked for data from byte 20000 instead of fetching part.bin from the
		// start.
		assertTrue(server.rangeStarts.contains(20000L));

		File byName = dir("byName");
		write(new File(byName, "note.log"), new byte[] { 9 }, 1_000L);
		// This constructor takes names instead of a folder, so the folder is set through
		// DOWNLOAD_PATH. The note.log already there forces the name note(1).log.
		DownloadTask named = prepared(new DownloadTask(context, key, new String[] { "note.log" }));
		named.setOption(DownloadTask.Option.DOWNLOAD_PATH, Uri.fromFile(byName));
		assertEquals(SUCCESS, Events.run(named).last());
		assertEquals(new TreeSet<>(Arrays.asList("note.log", "note(1).log")), listing(byName));
		assertArrayEquals(log, Files.readAllBytes(new File(byName, "note(1).log").toPath()));

		File byPattern = dir("byPattern");
		// Among the four sent names only part.bin ends in .bin, so nothing else may appear.
		DownloadTask matched = prepared(new DownloadTask(context, key, Pattern.compile(".*\\.bin")));
		matched.setOption(DownloadTask.Option.DOWNLOAD_PATH, Uri.fromFile(byPattern));
		assertEquals(SUCCESS, Events.run(matched).last());
		assertEquals(new TreeSet<>(Arrays.asList("part.bin")), listing(byPattern));
	}

	@Test
	public void unknownKeyBadFolderAndCancelEndTheTransfer() throws Exception {
		// The server holds no key of this name and answers 404 to its search.
		Events unknown = download("999999", dir("dest"));
		assertTrue(unknown.has(ERROR, DownloadTask.DetailedState.ERROR_NO_EXIST_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, unknown.last());

		File file = write(new File(dir("src"), "c.bin"), bytes(300000, 9), 1_500_000_000_000L);
		String key = upload(TransferTask.Mode.UPLOAD, file);
		// No folder can be made below a regular file, so the receiver has nowhere to write.
		Events noPath = download(key, new File(file, "below-a-file"));
		assertTrue(noPath.has(ERROR, DownloadTask.DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, noPath.last());

		// From now on each file PUT at the server stops after its first chunk until the key is
		// cancelled. This keeps the 300000-byte upload in progress when the cancel comes.
		server.stallUploads = true;
		UploadTask up = prepared(new UploadTask(context, new File[] { file }, TransferTask.Mode.DIRECT));
		Events sent = Events.start(up);
		DownloadTask down = prepared(new DownloadTask(context, keyOf(up), Uri.fromFile(dir("cancelled"))));
		Events received = Events.start(down);
		StubServer.Key stalled = server.key(keyOf(up));
		// Waits up to 10 s for the receiver to ask for the transfer, then 0.5 s more, so both
		// sides are mid-transfer when the sender cancels.
		for (int i = 0; i < 200 && !stalled.receiverAsked; i++) Thread.sleep(50);
		Thread.sleep(500);
		// The server treats a cancel on a direct key as ending the key for both sides. It answers
		// cancel or 410 to both tasks, so each must end in FINISHED_CANCEL.
		up.cancel();
		assertEquals(BaseTask.DetailedState.FINISHED_CANCEL, sent.finish(up).last());
		assertEquals(BaseTask.DetailedState.FINISHED_CANCEL, received.finish(down).last());
	}

	@Test
	public void wrapperDownloadsKeysAndForeignLinks() throws Exception {
		byte[] data = bytes(4000, 10);
		String key = upload(TransferTask.Mode.UPLOAD, write(new File(dir("src"), "w.bin"), data, 1_500_000_000_000L));
		File dest = dir("dest");
		// The wrapper is given a key here and a plain URL below; both must land as files in the
		// chosen folder.
		assertEquals(SUCCESS, Events.run(prepared(new DownloadWrapperTask(context, key, Uri.fromFile(dest)))).last());
		assertArrayEquals(data, Files.readAllBytes(new File(dest, "w.bin").toPath()));

		byte[] page = bytes(6000, 11);
		File web = dir("web");
		// webFile hands out a URL that answers 302 to the file's own URL. The wrapper must follow
		// the redirect and store the bytes as page.bin.
		Events events = Events.run(prepared(new DownloadWrapperTask(context, server.webFile("page.bin", page), Uri.fromFile(web))));
		assertEquals(SUCCESS, events.last());
		assertArrayEquals(page, Files.readAllBytes(new File(web, "page.bin").toPath()));
	}

	@Test
	public void finishedTransferReportsAnalytics() throws Exception {
		List<String> events = new ArrayList<>();
		Map<String, String> props = new HashMap<>();
		// Each event is flattened to category/action/label=value for string comparison, and the FL
		// callback's maps are merged into one.
		BaseTask.setOnAnalyticsCallback((category, action, label, value) -> events.add(category + "/" + action + "/" + label + "=" + value));
		BaseTask.setOnFLAnalyticsCallback((category, event) -> props.putAll(event));
		upload(TransferTask.Mode.UPLOAD, write(new File(dir("src"), "x.jpg"), bytes(2048, 12), 1_500_000_000_000L));
		// containsAll, not equals, so other events may be reported too. One 2048-byte .jpg gives
		// number 1, size 2048, jpg count 1 and mode_active 0.
		assertTrue(events.toString(), events.containsAll(Arrays.asList("upload/transfer_success/transfer_file_number=1",
				"upload/transfer_success/transfer_file_size=2048", "upload/transfer_success/transfer_file_type_jpg=1",
				"upload/transfer_success/transfer_mode_active=0")));
		assertEquals("success", props.get("result"));
		assertEquals("1", props.get("number"));
		assertEquals("2048", props.get("size"));
		assertEquals("active", props.get("mode"));
	}

	@Test
	public void thumbnailIsStoredAtTheServer() throws Exception {
		byte[] thumbnail = bytes(500, 13);
		File file = write(new File(dir("src"), "t.bin"), bytes(10, 14), 1_500_000_000_000L);
		UploadTask up = prepared(new UploadTask(context, new File[] { file }, TransferTask.Mode.UPLOAD, thumbnail));
		assertEquals(SUCCESS, Events.run(up).last());
		String key = (String) up.getValue(TransferTask.Value.KEY);
		// The thumbnail can reach the server after the task reports success, so the test polls up
		// to 5 s (100 × 50 ms).
		for (int i = 0; i < 100 && server.thumbnail(key) == null; i++) Thread.sleep(50);
		assertArrayEquals(thumbnail, server.thumbnail(key));
	}
}
