package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiKeyTest {
	@After
	public void tearDown() {
		BaseTask.setApiKey(null);
	}

	@Test
	public void taskWithoutApiKeyEndsWithWrongApiKey() {
		BaseTask.setApiKey(null);
		Events events = Events.run(new UpdateDeviceTask(RuntimeEnvironment.getApplication()));
		assertTrue(events.toString(), events.has(BaseTask.State.ERROR, BaseTask.DetailedState.ERROR_WRONG_API_KEY));
		assertEquals(BaseTask.DetailedState.FINISHED_ERROR, events.last());
	}
}
