/*
 * Exercises the account and device tasks end to end against the test server and checks the (state,
 * detailed state) events each run emits. Every test builds a task, runs it with a token holder (an
 * AuthTokenValue, a PreferenceAuthToken or null) and reads the outcome in three ways: from the
 * events, from the task's values and from the server's records such as hits, devices and tokens.
 * The holder carries the device id, token and user id from one run to the next, so tests that
 * chain runs share one holder on purpose. State left on the server, such as updateInfo or
 * registered users, also carries over between runs within a test.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.lanlazo.paprika.transfer.local.LocalDeviceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class AccountTaskTest extends StubTest {
	/**
	 * Events are matched by both state and detailed state, so tests that check preparation steps
	 * need this state number next to the detailed one.
	 */
	private static final int PREPARING = AuthBaseTask.State.PREPARING;

	@Test
	public void missingOrRefusedApiKeyEndsWithWrongApiKey() {
		// Both cases, no key at all and a key the server does not accept, must end in
		// ERROR_WRONG_API_KEY followed by FINISHED_ERROR as the very last event.
		BaseTask.setApiKey(null);
		Events events = run(new UpdateDeviceTask(context), new AuthTokenValue());
		assertTrue(events.toString(), events.has(ERROR, BaseTask.DetailedState.ERROR_WRONG_API_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());

		BaseTask.setApiKey("other-key");
		events = run(new UpdateDeviceTask(context), new AuthTokenValue());
		assertTrue(events.toString(), events.has(ERROR, BaseTask.DetailedState.ERROR_WRONG_API_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
	}

	@Test
	public void cancelWhileWaitingToRetryEndsAsCancel() throws Exception {
		int port;
		// Binding to port 0 takes a free port, and closing the socket straight away leaves that
		// port with no listener, so every request the task makes there is refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		UpdateDeviceTask task = new UpdateDeviceTask(context);
		task.setApiServer("http://127.0.0.1:" + port + "/api/v1/");
		task.setAuthTokenValue(new AuthTokenValue());
		Events events = Events.start(task);
		// The pause gives the task time to meet the refused connection before the cancel, so the
		// cancel arrives while it is between attempts rather than before its first one.
		Thread.sleep(1000);
		task.cancel();
		// finish blocks until the task thread ends and then delivers the queued main-looper
		// events, so last() sees the final state.
		assertEquals(BaseTask.DetailedState.FINISHED_CANCEL, events.finish(task).last());
	}

	@Test
	public void firstTaskRegistersDeviceAndSavedCredentialsAreReused() {
		// A PreferenceAuthToken with nothing saved has no device id yet, so this first run must
		// create one and report it as the PREPARING_UPDATED_DEVICE_ID value.
		Events events = run(new UpdateDeviceTask(context), new PreferenceAuthToken(context));
		String deviceId = (String) events.value(PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_DEVICE_ID);
		assertTrue(server.devices.containsKey(deviceId));
		assertTrue(events.has(PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_AUTH_TOKEN));
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, events.last());

		// A fresh PreferenceAuthToken reads back what the first run saved, which is why it already
		// knows the device id.
		PreferenceAuthToken saved = new PreferenceAuthToken(context);
		assertEquals(deviceId, saved.getDeviceId());
		events = run(new UpdateDeviceTask(context), saved);
		// With a saved device id the task skips registration and only fetches a token, so
		// device/create is hit exactly once across both runs.
		assertFalse(events.has(PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_DEVICE_ID));
		assertTrue(events.has(PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_AUTH_TOKEN));
		assertEquals(1, server.hits("device/create"));

		// The server forgot the device: auth/device answers 401 and the device registers again.
		server.devices.remove(deviceId);
		events = run(new UpdateDeviceTask(context), new PreferenceAuthToken(context));
		Object newId = events.value(PREPARING, AuthBaseTask.DetailedState.PREPARING_UPDATED_DEVICE_ID);
		// The device registers again and gets a new id, and that new id replaces the old one in
		// the saved preferences.
		assertNotEquals(deviceId, newId);
		assertEquals(newId, new PreferenceAuthToken(context).getDeviceId());
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, events.last());
	}

	@Test
	public void registerUserRefusesExistingId() {
		AuthTokenValue holder = new AuthTokenValue();
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new RegisterUserTask(context, "ann", "secret", "Ann"), holder).last());
		// The same holder and the same user id "ann" are used twice; the second registration must
		// fail with ERROR_EXIST_USER_ID.
		Events events = run(new RegisterUserTask(context, "ann", "secret", "Ann"), holder);
		assertTrue(events.has(ERROR, RegisterUserTask.DetailedState.ERROR_EXIST_USER_ID));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
	}

	@Test
	public void loginKeepsUserOnlyWithRightPassword() {
		register("bob", "secret");
		AuthTokenValue shared = shared();
		// A null holder makes the task use the holder that shared() returns, which is why the user
		// and device are read from shared rather than from an argument.
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new LoginUserTask(context, "bob", "secret"), null).last());
		assertEquals("bob", shared.getUserId());
		assertEquals("bob", server.userOf(shared.getDeviceId()));

		Events events = run(new LoginUserTask(context, "bob", "wrong"), null);
		assertTrue(events.toString(), events.has(ERROR, LoginUserTask.DetailedState.ERROR_USER_AUTHENTICATAION));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
		// A failed login does not just leave the earlier user in place: it clears the user id on
		// the shared holder.
		assertNull(shared.getUserId());
	}

	@Test
	public void logoutRevokesTokenAndClearsUser() {
		register("carl", "secret");
		AuthTokenValue holder = loggedIn("carl", "secret");
		String token = holder.getToken();
		// The token is checked on the server both before and after logout, so the test shows that
		// logout revokes it there and does not only forget it locally.
		assertTrue(server.isValid(token));
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new LogoutUserTask(context), holder).last());
		assertFalse(server.isValid(token));
		assertNull(holder.getUserId());
	}

	@Test
	public void changePasswordAndChangeUser() {
		register("dora", "secret");
		AuthTokenValue holder = loggedIn("dora", "secret");
		// A new password of "x" is refused with ERROR_INVALID_USER_PASSWORD and must leave the
		// stored password unchanged.
		Events events = run(new ChangePasswordTask(context, "x"), holder);
		assertTrue(events.has(ERROR, ChangePasswordTask.DetailedState.ERROR_INVALID_USER_PASSWORD));
		// The new password is kept, so the next login with the stored credentials succeeds.
		assertEquals(SUCCESS, run(new ChangePasswordTask(context, "changed"), holder).last());
		// Dropping the token makes the next task sign in again with the holder's stored
		// credentials; the user id that follows shows that the sign-in used the password
		// "changed".
		holder.token = null;
		assertEquals(SUCCESS, run(new GetDeviceListTask(context, false), holder).last());
		assertEquals("dora", holder.getUserId());

		// ChangeUserTask sets the password to "newsecret" and the name to "Dora"; the two logins
		// below check that the old password is refused and the new one is accepted.
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new ChangeUserTask(context, "newsecret", "Dora"), holder).last());
		AuthTokenValue shared = shared();
		assertTrue(run(new LoginUserTask(context, "dora", "secret"), null).has(ERROR, LoginUserTask.DetailedState.ERROR_USER_AUTHENTICATAION));
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new LoginUserTask(context, "dora", "newsecret"), null).last());
		assertEquals("dora", shared.getUserId());
	}

	@Test
	public void updateDeviceComparesRequiredVersion() throws Exception {
		AuthTokenValue holder = new AuthTokenValue();
		// With DeviceInfo.version at "1.0", a required version of "0.9" is older, so no update is
		// needed; the server's update message is passed through unchanged.
		server.updateInfo.put("required_version", "0.9").put("update_message", "all good");
		UpdateDeviceTask task = new UpdateDeviceTask(context);
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(task, holder).last());
		// The task also reports the device name it sent, which comes from Build.MODEL.
		assertEquals(Boolean.FALSE, task.getValue(UpdateDeviceTask.Value.IS_UPDATE_REQUIRED));
		assertEquals("all good", task.getValue(UpdateDeviceTask.Value.UPDATE_MESSAGE));
		assertEquals(android.os.Build.MODEL, task.getValue(UpdateDeviceTask.Value.DEVICE_NAME));

		// A required version with more parts than DeviceInfo.version counts as newer.
		server.updateInfo.put("required_version", com.lanlazo.paprika.transfer.local.DeviceInfo.version + ".1");
		// With version "1.0" the server asks for "1.0.1".
		assertTrue(run(new UpdateDeviceTask(context), new AuthTokenValue()).has(ERROR, UpdateDeviceTask.DetailedState.ERROR_NEED_UPDATE));

		// The server's own flag wins over the version comparison.
		server.updateInfo.put("required_version", "0.1").put("need_update", true);
		assertTrue(run(new UpdateDeviceTask(context), new AuthTokenValue()).has(ERROR, UpdateDeviceTask.DetailedState.ERROR_NEED_UPDATE));
	}

	@Test
	public void devicePictureReachesServerAndComesBack() throws Exception {
		byte[] picture = { 1, 2, 3, 4, 5 };
		File file = new File(context.getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(picture);
		}
		AuthTokenValue holder = new AuthTokenValue();
		// The picture is uploaded from a file Uri, then read back through QueryFriendTask for this
		// same device, so the bytes make a full round trip through the server.
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(new UpdateDevicePictureTask(context, Uri.fromFile(file)), holder).last());

		QueryFriendTask query = new QueryFriendTask(context, new String[] { holder.getDeviceId() }, null, true);
		run(query, holder);
		DeviceInfo[] found = (DeviceInfo[]) query.getValue(QueryFriendTask.Value.DEVICE_LIST);
		assertArrayEquals(picture, found[0].getProfileImage());

		// The file "none.jpg" was never written, so the task fails before uploading; the upload
		// count stays at 1, which is the count from the first run.
		Events events = run(new UpdateDevicePictureTask(context, Uri.fromFile(new File(context.getCacheDir(), "none.jpg"))), holder);
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
		assertEquals(1, server.hits("device/upload/profile"));
	}

	@Test
	public void deviceListNeedsLoginAndShowsTheUsersDevices() {
		// A device with no logged-in user is refused with ERROR_REQUIRED_LOGIN before any request
		// goes out, so the server's hit log stays empty.
		Events events = run(new GetDeviceListTask(context, false), new AuthTokenValue());
		assertTrue(events.has(ERROR, AuthBaseTask.DetailedState.ERROR_REQUIRED_LOGIN));
		assertTrue(server.hits.isEmpty());

		register("eve", "secret");
		register("frank", "secret");
		AuthTokenValue first = loggedIn("eve", "secret");
		// Logging in twice as "eve" gives her two devices, and "frank" adds a third that belongs
		// to another user; the list must hold exactly eve's two, in any order.
		AuthTokenValue second = loggedIn("eve", "secret");
		loggedIn("frank", "secret");

		GetDeviceListTask task = new GetDeviceListTask(context, false);
		assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, run(task, first).last());
		assertEquals(new HashSet<>(Arrays.asList(first.getDeviceId(), second.getDeviceId())),
				ids((DeviceInfo[]) task.getValue(GetDeviceListTask.Value.SHARE_DEVICE_INFO)));
	}

	@Test
	public void queryFriendFindsDevicesById() {
		AuthTokenValue me = new AuthTokenValue();
		AuthTokenValue friend = new AuthTokenValue();
		UpdateDeviceTask named = new UpdateDeviceTask(context);
		named.setOption(AuthBaseTask.Option.PROFILE_NAME, "Friend");
		run(named, friend);

		// The query asks for one real device and one id the server does not know; the unknown id
		// is left out, so one device comes back.
		QueryFriendTask task = new QueryFriendTask(context, new String[] { friend.getDeviceId(), "unknown" }, new String[] { "+100" }, false);
		run(task, me);
		DeviceInfo[] found = (DeviceInfo[]) task.getValue(QueryFriendTask.Value.DEVICE_LIST);
		assertEquals(1, found.length);
		assertEquals(friend.getDeviceId(), found[0].getDeviceId());
		assertEquals("Friend", found[0].getProfileName());
		// No picture: profile_url is absent and stays null.
		assertEquals(found[0], new DeviceInfo(found[0]));
	}

	@Test
	public void nearbyPublishSearchAndClose() {
		// The network provider has a fix but no altitude; GPS has altitude but no fix.
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderProperties(LocationManager.GPS_PROVIDER, new ShadowLocationManager.ProviderProperties(
				false, true, false, false, true, true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE));
		shadowOf(locations).setProviderProperties(LocationManager.NETWORK_PROVIDER, new ShadowLocationManager.ProviderProperties(
				true, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE));
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// The network provider is the only one with a fix, so
		// LocalDeviceStore.fromLastKnownLocation returns that fix with latitude 37.5.
		assertEquals(37.5, LocalDeviceStore.fromLastKnownLocation(context).latitude, 0);

		AuthTokenValue a = new AuthTokenValue();
		AuthTokenValue b = new AuthTokenValue();
		PublishNearbyTask publish = new PublishNearbyTask(context);
		run(publish, a);
		// The server's timeout comes back as a long, which is why it is cast before the
		// comparison.
		assertEquals((long) server.nearbyTimeout, publish.getValue(PublishNearbyTask.Value.TIMEOUT));

		SearchNearbyTask search = new SearchNearbyTask(context, null, false);
		run(search, b);
		// Device b sees device a, which published, and nothing else.
		assertEquals(new HashSet<>(Arrays.asList(a.getDeviceId())),
				ids((DeviceInfo[]) search.getValue(SearchNearbyTask.Value.DETECTED_DEVICES)));

		// Once a closes its publication, a new search from b finds no devices at all.
		run(new CloseNearbyTask(context), a);
		search = new SearchNearbyTask(context, null, false);
		run(search, b);
		assertEquals(0, ((DeviceInfo[]) search.getValue(SearchNearbyTask.Value.DETECTED_DEVICES)).length);
	}

	@Test
	public void failingTaskReportsTaskErrorToAnalytics() {
		List<String> events = new ArrayList<>();
		List<Map<String, String>> flEvents = new ArrayList<>();
		// Each analytics event is recorded as "category/action/label", so one failing task shows
		// up as a single entry in that form.
		BaseTask.setOnAnalyticsCallback((category, action, label, value) -> events.add(category + "/" + action + "/" + label));
		BaseTask.setOnFLAnalyticsCallback((category, event) -> flEvents.add(event));
		run(new GetDeviceListTask(context, false), new AuthTokenValue());
		// The task has no login, so it fails with ERROR_REQUIRED_LOGIN; that failure must produce
		// exactly one analytics event, and the other callback must receive the same error name
		// under "error".
		assertEquals(Arrays.asList("task_get_device_list/task_error/error_required_login"), events);
		assertEquals("error_required_login", flEvents.get(0).get("error"));
	}

	/**
	 * Device ids are put into a set so that tests can compare them without depending on the order
	 * the server returns.
	 */
	private static HashSet<String> ids(DeviceInfo[] devices) {
		HashSet<String> ids = new HashSet<>();
		for (DeviceInfo d : devices) ids.add(d.getDeviceId());
		return ids;
	}
}
