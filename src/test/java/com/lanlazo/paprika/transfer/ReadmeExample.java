/*
 * Runs the example end to end against an in-process StubServer. It writes a small text file,
 * uploads it to get a key, downloads that key into a received folder and prints the file's text.
 * Both tasks print each detailed state through a listener.
 */
package com.lanlazo.paprika.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.lanlazo.paprika.transfer.stub.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The README's example: send a file, then receive it with its key (run with -Dtest=ReadmeExample). */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
	@Test
	public void sendAndReceive() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registers 1 << 20 total, free and available blocks for the files folder, so the tasks
		// find room to write.
		ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
		try (StubServer server = new StubServer("my-api-key")) {
			// The same key the server was built with; the server answers 403 to any API request
			// whose Paprika-Key header differs.
			BaseTask.setApiKey("my-api-key");
			File file = new File(context.getFilesDir(), "hello.txt");
			Files.write(file.toPath(), "Hello, paprika".getBytes());

			UploadTask upload = new UploadTask(context, new File[] { file }, TransferTask.Mode.UPLOAD);
			upload.setApiServer(server.apiUrl());
			upload.setOnTaskListener((state, detailedState, value) -> System.out.println("send: " + upload.stateToString(detailedState)));
			upload.start();
			upload.await();
			// The download below finds the sent file only through this key.
			String key = (String) upload.getValue(TransferTask.Value.KEY);

			File folder = new File(context.getFilesDir(), "received");
			DownloadTask download = new DownloadTask(context, key, Uri.fromFile(folder));
			download.setApiServer(server.apiUrl());
			download.setOnTaskListener((state, detailedState, value) -> System.out.println("receive: " + download.stateToString(detailedState)));
			download.start();
			download.await();
			shadowOf(Looper.getMainLooper()).idle(); // delivers the listeners' events
			System.out.println(key + " -> " + new String(Files.readAllBytes(new File(folder, "hello.txt").toPath())));
		}
	}
}
