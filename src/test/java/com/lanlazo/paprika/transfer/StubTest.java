package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanlazo.paprika.transfer.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the stand-in server for each test and runs tasks against it as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
	static final String KEY = "test-key";
	/**
	 * These are short names for the outer state and the detailed state that the assertions compare
	 * with Events.
	 */
	static final int ERROR = BaseTask.State.ERROR;
	static final int SUCCESS = BaseTask.DetailedState.FINISHED_SUCCESS;
	protected StubServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(KEY);
		BaseTask.setApiKey(KEY);
		context = RuntimeEnvironment.getApplication();
		// Robolectric's StatFs reports no free space, and its external storage is unmounted, unless told otherwise.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		// The API key and the analytics callbacks are static on BaseTask. Clearing them here keeps
		// one test's settings out of the next.
		server.close();
		BaseTask.setApiKey(null);
		BaseTask.setOnAnalyticsCallback(null);
		BaseTask.setOnFLAnalyticsCallback(null);
	}

	/**
	 * A null holder leaves the task with the holder it already has.
	 */
	protected Events run(BaseTask task, AuthTokenValue holder) {
		task.setApiServer(server.apiUrl());
		if (holder != null) task.setAuthTokenValue(holder);
		return Events.run(task);
	}

	static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * The time is set after the stream is closed, because writing the bytes would otherwise
	 * overwrite it. The time is in milliseconds.
	 */
	static File write(File file, byte[] data, long modified) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		file.setLastModified(modified);
		return file;
	}

	File dir(String name) {
		File dir = new File(context.getFilesDir(), name);
		dir.mkdirs();
		return dir;
	}

	<T extends BaseTask> T prepared(T task) {
		task.setApiServer(server.apiUrl());
		task.setAuthTokenValue(new AuthTokenValue());
		return task;
	}

	/** Uploads files from the device (a new one when null) and returns the key. */
	String upload(TransferTask.Mode mode, AuthTokenValue device, File... files) {
		UploadTask task = prepared(new UploadTask(context, files, mode));
		// A given device replaces the fresh holder that prepared set.
		if (device != null) task.setAuthTokenValue(device);
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, Events.run(task).last());
		return (String) task.getValue(TransferTask.Value.KEY);
	}

	String upload(TransferTask.Mode mode, File... files) {
		return upload(mode, null, files);
	}

	/** Registers a user from a device of its own. */
	protected void register(String user, String password) {
		// The user is registered from a fresh device, so no holder used by the test is touched.
		run(new RegisterUserTask(context, user, password, user), new AuthTokenValue());
	}

	/** A new device logged in as the user: its first task logs in with the stored credentials. */
	protected AuthTokenValue loggedIn(String user, String password) {
		AuthTokenValue holder = new AuthTokenValue();
		holder.setUserCredentials(user, password);
		run(new UpdateDeviceTask(context), holder);
		return holder;
	}

	/** The holder tasks share when none is handed in (LoginUserTask stores credentials there). */
	protected AuthTokenValue shared() {
		// The shared holder outlives each task and each test. Its credentials and token are
		// cleared so that nothing from an earlier run carries over.
		AuthTokenValue holder = new CloseNearbyTask(context).getAuthTokenValue();
		holder.setDeviceCredentials(null, null);
		holder.setUserCredentials(null, null);
		holder.token = null;
		return holder;
	}
}
