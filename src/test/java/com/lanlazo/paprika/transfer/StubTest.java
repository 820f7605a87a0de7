package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the stand-in server for each test and runs tasks against it as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
	static final String KEY = "test-key";
	protected StubServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(KEY);
		BaseTask.setApiKey(KEY);
		context = RuntimeEnvironment.getApplication();
		// Robolectric's StatFs reports no free space unless told otherwise.
		ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
	}

	@After
	public void stopServer() {
		server.close();
		BaseTask.setApiKey(null);
		BaseTask.setOnAnalyticsCallback(null);
		BaseTask.setOnFLAnalyticsCallback(null);
	}

	protected Events run(BaseTask task, AuthTokenValue holder) {
		task.setApiServer(server.apiUrl());
		if (holder != null) task.setAuthTokenValue(holder);
		return Events.run(task);
	}

	/** Registers a user from a device of its own. */
	protected void register(String user, String password) {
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
		AuthTokenValue holder = new CloseNearbyTask(context).getAuthTokenValue();
		holder.setDeviceCredentials(null, null);
		holder.setUserCredentials(null, null);
		holder.token = null;
		return holder;
	}
}
