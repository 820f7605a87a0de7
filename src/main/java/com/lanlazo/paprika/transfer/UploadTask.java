package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lanlazo.paprika.transfer.storage.ImageDownloader;
import com.lanlazo.paprika.transfer.storage.FileHelper;
import com.lanlazo.paprika.transfer.local.LocalInfo;
import com.lanlazo.paprika.transfer.protocol.BaseTransfer;
import com.lanlazo.paprika.transfer.request.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to upload files.
 * Controls session's creation and updating and transfers files to a server.
 */
@SuppressWarnings("WeakerAccess")
public class UploadTask extends TransferTask {
	/**
	 * Interface for file information complying with TransferTasks and adapters
	 */
	public interface FileInfo {
		@NonNull Uri getUri();
		@NonNull String getFileName();
		long getLength();
		long getLastModified();
	}

	/**
	 * DetailedState codes for UploadTask
	 */
	public static class DetailedState extends TransferTask.DetailedState {
		/**
		 * Reported by reportResult when the server answers with state "no_request".
		 */
		public static final int ERROR_NO_REQUEST = 532;
	}

	/**
	 * Options for UploadTask class
	 */
	public static class Option extends TransferTask.Option {
		/**
		 * {Integer} <br>Timeout for deleting uploaded file at the server in seconds.<br>
		 * Only applied when Mode is TransferTask.Mode.UPLOAD
		 */
		public static final int SERVER_TIMEOUT = 0x1001;

		/**
		 * {Integer} <br>The secure level of a key
		 */
		public static final int KEY_TYPE = 0x1002;

		/**
		 * {String} <br>Region of a server
		 */
		public static final int REGION = 0x1003;

		/**
		 * {String} <br>Package name of the application that requested to upload files
		 */
		public static final int LAUNCHER_IDENTIFIER = 0x1004;

		/**
		 * {String} <br>Deep link URL of the application that requested to upload files
		 */
		public static final int LAUNCHER_LINK_URL = 0x1005;

		/**
		 * {Boolean} <br>Whether or not the task should check if file download
                         * is started and/or finished on the receiver side.
		 */
		public static final int IS_WATCH_RECEIVED_FILE = 0x1006;
	}

	/**
	 * Value codes for UploadTask
	 */
	public static class Value extends TransferTask.Value {
		/**
		 * {String} <br>Link URL of the key
		 */
		public static final int LINK_URL = 0x1000;

		/**
		 * {Long} <br>The time when the key is been created
		 */
		public static final int CREATED_TIME = 0x1001;

		/**
		 * {Long} <br>Timeout in seconds for deleting uploaded file at the server OR 0. <br>
		 * If the response of creating a key is not arrived, 0 is returned.<br>
		 * This value is used to determine the key timeout.<br>
		 * If getMode() is TransferTask.Mode.UPLOAD, returned value is timeout for deleting a uploaded file at the server.<br>
		 * Else, returned value is timeout for deleting a key.
		 */
		public static final int KEY_TIMEOUT = 0x1002;
	}

	/**
	 * Option values for UploadTask
	 */
	public interface IOption extends TransferTask.IOption {
		/**
		 * @see Option#SERVER_TIMEOUT
		 */
		int getSaveToServerTimeout();

		/**
		 * @see Option#KEY_TYPE
		 */
		int getKeyType();

		/**
		 * @see Option#REGION
		 */
		String getRegion();

		/**
		 * @see Option#LAUNCHER_IDENTIFIER
		 */
		String getLauncherIdentifier();

		/**
		 * @see Option#LAUNCHER_LINK_URL
		 */
		String getLauncherLinkURL();

                /**
                 * @see Option#IS_WATCH_RECEIVED_FILE
                 */
                boolean isWatchReceivedFile();
        }

	/**
	 * Region of the server
	 */
	private String region;


	/**
	 * Entry for a File
	 */
	protected final class FileEntry implements FileInfo {

		String name;
		private Uri fileUri;
		private long length;
		private long lastModified;

		/**
		 * Constructor with a File
		 * @param context
		 *              Context
		 * @param file
		 *              File object. Directories are not allowed
		 * @param name
		 *              Name for uploading
		 */
		public FileEntry(Context context, File file, String name) {
			Uri uri = Uri.fromFile(file);

			// Integer division by 1000 truncates, e.g. 1500000000123 becomes 1500000000.
			setInfo(uri, name,
					FileHelper.getLength(context, uri),
					FileHelper.getLastModified(context, uri)/1000);
		}

		public FileEntry(Uri fileUri, String name, long length, long lastModified) {
			setInfo(fileUri, name, length, lastModified);
		}

		public FileEntry(FileInfo fileInfo) {
			this(fileInfo.getUri(), fileInfo.getFileName(), fileInfo.getLength(), fileInfo.getLastModified());
		}

		/**
		 * Sets uri, name, size and lastModified.
		 */

		private synchronized void setInfo(Uri fileUri, String name, long length, long lastModified) {
			this.fileUri = fileUri;
			// A null name falls back to the URI's last path segment, e.g. ".../docs/b.txt" gives
			// "b.txt".
			this.name = (name == null ? fileUri.getLastPathSegment() : name);

			this.length = length;
			this.lastModified = lastModified;
		}

		/**
		 * Used by doTransfer to rename duplicates, so the name may differ from the one given at
		 * construction.
		 */
		public final synchronized void setName(String name) {
			this.name = name;
		}

		@Override
		@NonNull
		public final String getFileName() {
			return this.name;
		}

		@Override
		public final long getLastModified() {
			return this.lastModified;
		}

		@Override
		public final long getLength() {
			return this.length;
		}

		@Override
		@NonNull
		public final Uri getUri() { return this.fileUri; }
	}

	private boolean watchReceivedFile;

	/**
	 * Default of 86400 seconds (one day). It is sent only when it is above 0 and the mode is
	 * UPLOAD.
	 */
	private int saveToServerTimeout = 86400;
	private long createdTime;
	private int keyType;
	private byte[] thumbnail;
	private String launcherPackageName;
	private String launcherLinkUrl;
	private String link;

	/**
	 * List of files to send
	 */
	protected List<FileEntry> fileList;

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param fileList
	 *           Files to send
	 */
	public UploadTask(Context c, List<? extends FileInfo> fileList) { this(c, fileList, Mode.DIRECT); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode) { this(c, files, mode, (byte[]) null); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param uri
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode, Uri uri) { this(c, files, mode, ImageDownloader.readUri(c, uri), null); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param uri
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode, Uri uri, String key) { this(c, files, mode, ImageDownloader.readUri(c, uri), key); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode, String key) { this(c, files, mode, (byte[]) null, key); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param thumbnail
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode, byte[] thumbnail) { this(c, files, mode, thumbnail, null); }

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param thumbnail
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, List<? extends FileInfo> files, Mode mode, byte[] thumbnail, String key) {
		super(c);

		this.mode = mode;

		// Each entry is copied into a FileEntry, so later renames never touch the caller's
		// objects. An empty or null name rejects the whole list.
		List<FileEntry> fileList = new ArrayList<>(files.size());
		for(FileInfo f : files) {

			if(TextUtils.isEmpty(f.getFileName())) throw new IllegalArgumentException("FileName cannot be empty");

			fileList.add(new FileEntry(f));
		}

		this.fileList = fileList;
		this.thumbnail = thumbnail;
		this.key = key;
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 */
	public UploadTask(Context c, File[] files) {
		this(c, files, Mode.DIRECT);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 */
	public UploadTask(Context c, File[] files, Mode mode) {
		this(c, files, mode, (byte[]) null);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param uri
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 */
	public UploadTask(Context c, File[] files, Mode mode, Uri uri) {
		this(c, files, mode, ImageDownloader.readUri(c, uri), null);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param uri
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, File[] files, Mode mode, Uri uri, String key) {
		this(c, files, mode, ImageDownloader.readUri(c, uri), key);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, File[] files, Mode mode, String key) {
		this(c, files, mode, (byte[]) null, key);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param thumbnail
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 */
	public UploadTask(Context c, File[] files, Mode mode, byte[] thumbnail) {
		this(c, files, mode, thumbnail, null);
	}

	/**
	 * Constructor
	 * @param c
	 *           Context
	 * @param files
	 *           Files to send
	 * @param mode
	 *           Mode
	 * @param thumbnail
	 *           In direct mode, the thumbnail image is shown<br>
	 *           in the receiver device.
	 * @param key
	 *           The previous key to be extended only when object is created for sync
	 */
	public UploadTask(Context c, File[] files, Mode mode, byte[] thumbnail, String key) {
		super(c);

		this.mode = mode;

		// Names are not checked here. Directories are expanded by collectFiles, so the list can
		// hold more entries than the array.
		List<FileEntry> flist = new ArrayList<>();

		for (File f: files) {
			// A null listName makes a top-level file keep its own last path segment as its name.
			flist.addAll(collectFiles(c, f, null));
		}

		this.fileList = flist;
		this.thumbnail = thumbnail;

		this.key = key;
	}

	/**
	 * Add files from a directory recursively
	 */
	protected final List<FileEntry> collectFiles(Context c, File f, String listName) {

		// Recursion keeps names relative to the top directory, e.g. "photos" holding "a/b.jpg"
		// yields "photos/a/b.jpg".
		List<FileEntry> flist = new ArrayList<>();

		if (f.isDirectory()) {
			// An empty directory would add no entry. A ".empty" file is created on disk so the
			// second listFiles call picks it up; a failed create is only printed.
			if(f.listFiles().length == 0) {
				File empty = new File(f, ".empty");
				try {
					empty.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			for (File file: f.listFiles()) {
				flist.addAll(collectFiles(c, file, (listName != null ? listName : f.getName()) + '/' + file.getName()));
			}
		} else {
			flist.add(new FileEntry(c, f, listName));
		}

		return flist;
	}

	@Override
	protected final void reportTaskError(int state, int detailedState) {

		// Cancel is not reported as an error while nothing has moved yet: no file states, or the
		// first file has 0 bytes transferred.
		if (detailedState == DetailedState.FINISHED_CANCEL && (files == null || (files.length > 0 && files[0].getTransferSize() == 0)))
			return;

		super.reportTaskError(state, detailedState);
	}

	@Override
	protected final void onFileComplete(FileState file) {
	}

	@Override
	protected final void transferFile(BaseTransfer transfer, URL url, FileState file, long start) throws BaseTransfer.HttpResponseException {
		// start resumes the file at that byte offset.
		transfer.startTransfer(file.getFile(), start, file.getTotalSize(), file.modifiedTime, url);
	}

	@Override
	protected final boolean syncSessions(final TransferSession uploadSession, final TransferSession direct) {
		// Direct and upload sessions run in parallel on their own threads. The loop below decides
		// which result wins.
		final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
		final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
		final Future<Boolean> send = sendExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {

				return transferWithRetry(direct);
			}
		});
		final Future<Boolean> upload = uploadExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return transferWithRetry(uploadSession);
			}
		});
		// Each worker thread ends once its one task is done.
		sendExecutor.shutdown();
		uploadExecutor.shutdown();

		Boolean uploadResult = null;
		Boolean sendResult = null;

		long readyTime = 0;

		// Cancelling ends the loop with false. While the send result is pending, each pass blocks
		// up to 1 second on send.get.
		while (!isCancelled.get()) {

			if (uploadResult == null) {
				try {
					// A zero timeout only polls; the upload is not waited on here.
					uploadResult = upload.get(0, TimeUnit.SECONDS);
					readyTime = System.currentTimeMillis();
				} catch (TimeoutException ignored) {
				} catch (Exception e) {
					uploadResult = false;
				}
			} else {
				if (direct.controller == null) {
					// The upload has finished, but the direct peer has no controller 3000 ms
					// later. Direct is given up: cancelled, then waited on for up to 5 s.
					if(System.currentTimeMillis() - readyTime > 3000) {
						direct.cancel();
						try {
							send.get(5, TimeUnit.SECONDS);
						} catch (Exception ignored) { }

						return uploadResult;
					}
				} else if (sendResult == Boolean.FALSE) return uploadResult;
			}

			if (sendResult == null) {
				try {
					sendResult = send.get(1, TimeUnit.SECONDS);

					// A direct success makes the upload redundant, so it is cancelled and waited
					// on for up to 5 s.
					if (sendResult == Boolean.TRUE) {
						uploadSession.cancel();

						try {
							upload.get(5, TimeUnit.SECONDS);
						} catch (Exception ignored) { }

						return sendResult;
					}
				} catch (TimeoutException ignored) {
				} catch (Exception e) {
					sendResult = false;
				}
			}
		}

		return false;
	}

	@Override
	protected final boolean updateSessionState(final TransferSession session, final String state, LocalInfo localInfo) throws IOException, JSONException {
		final long time = System.currentTimeMillis();

		// Retries while the server reports "no_request" and the key may still be alive. At most 10
		// tries.
		final int MAX_TRY = 10;
		int count;
		for(count = 0; count < MAX_TRY && !isCancelled.get(); ++count) {
			session.updateState(state, null, localInfo);
			// Key lifetime is in seconds, so it is scaled to ms: created 400, expires 1000 gives
			// 600000 ms.
			if("no_request".equals(session.state) && System.currentTimeMillis() - time <= (this.expiresTime - this.createdTime) * 1000) {
				continue;
			} else {
				break;
			}
		}

		int filesCount = files == null ? 0 : files.length;
		int links = session.fileCount();

		if (links > 0) {
			if(links != this.fileList.size()) Log.e(getClass().getName(), String.format("Wrong file count %s != %s", links, this.fileList.size()));

			if (files != null) {
				// Arrays.copyOf truncates, or pads with nulls, to the server's file count. The
				// nulls are filled in below.
				if (files.length != links) files = Arrays.copyOf(files, links);
			} else files = new FileState[links];

			for (int i = 0; i < links; ++i) {
				TransferSession.RemoteFile link = session.getFile(i);
				// Server files are matched to fileList by index, so both must keep the order sent
				// in doTransfer.
				FileEntry entry = fileList.get(i);

				if(files[i] == null) files[i] = new FileState(context, entry.getUri(), entry.name, link.sentBytes, link.size, link.time);
				else files[i].init(context, entry.getUri(), entry.name, link.sentBytes, link.size, link.time);
			}
		}

		// True only when this call created the first file states: none before and the server
		// listed some.
		return filesCount == 0 && links > 0;
	}

	@Override
	protected TransferSession createSession(String key) {
		return new TransferSession(context, key, buildFileRequests());
	}

	@Override
	final void reportResult(String state) {
		// The ERROR progress is sent before the base class handles the state.
		if("no_request".equals(state)) progress(State.ERROR, DetailedState.ERROR_NO_REQUEST);

		super.reportResult(state);
	}

	@Override
	protected String getAnalyticsCategory() {
		return mode == Mode.DIRECT ? "send" : "upload";
	}

	/**
	 * Get list of files to send
	 * @return
	 *           List of files
	 */
	public FileInfo[] getFileInfoList() {
		return fileList.toArray(new FileInfo[0]);
	}

	@Override
	public Object getValue(int code) {
		switch(code) {
			case Value.LINK_URL:
				return link;
			case Value.CREATED_TIME:
				return createdTime;
			case Value.KEY_TIMEOUT:
				// Key lifetime in seconds, e.g. created 400, expires 1000 gives 600. It is 0 until
				// the create response sets expiresTime.
				return expiresTime != 0 ? expiresTime - this.createdTime : 0L;
		}
		return super.getValue(code);
	}

	@Override
	protected void doTransfer() throws TaskException, IOException, JSONException {

		// Duplicate names are resolved only on the first run, before any file state exists, so
		// resumed sessions keep their names.
		if(files == null) {
			for (int i = 0; i < fileList.size(); i++) {
				FileEntry entry = fileList.get(i);

				String name = entry.name;
				String baseName = name;
				String ext = "";

				int extPos = name.lastIndexOf('.');

				// extPos > 0 keeps a leading dot as part of the name: ".empty" gets its suffix at
				// the end, ".empty-1".
				if(extPos > 0) {
					baseName = name.substring(0, extPos);
					ext = name.substring(extPos);
				}

				// Two "a.txt" entries give "a.txt" and "a-1.txt". Only earlier entries are
				// compared. After 99 taken suffixes the name stays unchanged.
				for (int ti = 0; ti < 100; ++ti) {
					String candidateName = ti == 0 ? name : String.format("%s-%d%s", baseName, ti, ext);

					boolean dup = false;
					for (int ci = 0; ci < i; ++ci) {
						if (candidateName.equals(fileList.get(ci).name)) {
							dup = true;
							break;
						}
					}

					if (dup) continue;
					if (ti > 0) entry.setName(candidateName);
					break;
				}
			}
		}

		JSONObject reqData = new JSONObject();

		if(key != null) reqData.put("key", key);
		reqData.put("region", region);

		if(launcherPackageName != null) reqData.put("launcher_package_name", launcherPackageName);
		if(launcherLinkUrl != null) reqData.put("launcher_link_url", launcherLinkUrl);
		reqData.put("watch", watchReceivedFile);

		String modeStr = null;
		switch(mode) {
			case DIRECT: modeStr = "direct"; break;
			case UPLOAD: modeStr = "upload"; break;
			case HYBRID: modeStr = "hybrid"; break;
		}
		reqData.put("mode", modeStr);

		// The timeout is meaningful only for server-stored uploads.
		if(saveToServerTimeout > 0 && mode == Mode.UPLOAD) reqData.put("timeout", saveToServerTimeout);

		if(keyType > 0) reqData.put("secure", keyType);

		JSONArray jsonFileList = new JSONArray();
		// This order is the index order that updateSessionState and buildFileRequests rely on.
		for (FileEntry file : this.fileList) {
			JSONObject jsonFile = new JSONObject();
			jsonFile.put("name", file.name);
			jsonFile.put("size", file.getLength());

			jsonFileList.put(jsonFile);
		}
		reqData.put("file", jsonFileList);

		URL url;
		// An existing key extends that key instead of creating a new one.
		if(key != null) url = new URL(apiUrl, "key/update/" + URLEncoder.encode(key, "UTF-8"));
		else url = new URL(apiUrl, "key/create");

		JSONObject result = session.requestObjectWithExtras(url, reqData);

		// Every field is overwritten from the response. Missing fields become null or 0 before the
		// key check below.
		key = result.optString("key", null);
		region = result.optString("region", null);
		link = result.optString("link", null);
		server = result.optString("server", null);
		expiresTime = result.optLong("expires_time", 0);
		createdTime = result.optLong("created_time", 0);

		if(key == null) throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL);

		final String thumbnailUrl = result.optString("thumbnail_url", null);

		// The thumbnail is pushed on a separate thread that doTransfer does not wait for. Failures
		// are only printed.
		if (thumbnailUrl != null && thumbnail != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ImageDownloader.putBytes(new URL(thumbnailUrl), thumbnail);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Builds file entries to an array of TransferSession.FileInfo.
	 * Used to create a TransferSession
	 * @return
	 *          Array of TransferSession.FileInfo
	 */
	protected final TransferSession.FileInfo[] buildFileRequests() {

		TransferSession.FileInfo[] fileRequests = new TransferSession.FileInfo[this.fileList.size()];

		for (int i = 0; i < fileRequests.length; ++i) {
			FileEntry entry = fileList.get(i);
			fileRequests[i] = new TransferSession.FileInfo(entry.name, entry.getLength(), entry.getLastModified());
		}

		return fileRequests;
	}

	@Override
	public void run() {
		super.run();
	}

	@Override
	public void setOption(int optionCode, Object value) {
		// The base class sees every code first. A wrong value type throws ClassCastException, and
		// a null Integer or Boolean throws NullPointerException on unboxing.
		super.setOption(optionCode, value);

		switch(optionCode) {
			case Option.SERVER_TIMEOUT:
				this.saveToServerTimeout = (Integer)value;
				break;
			case Option.KEY_TYPE:
				this.keyType = (Integer)value;
				break;
			case Option.REGION:
				this.region = (String)value;
				break;
			case Option.LAUNCHER_IDENTIFIER:
				this.launcherPackageName = (String)value;
				break;
			case Option.LAUNCHER_LINK_URL:
				this.launcherLinkUrl = (String)value;
				break;
			case Option.IS_WATCH_RECEIVED_FILE:
				this.watchReceivedFile = (Boolean) value;
				break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption optionValues) {
		super.setOptionValues(optionValues);

		// Other option types leave these fields as they are. Otherwise all six are overwritten,
		// nulls included.
		if (optionValues instanceof UploadTask.IOption) {
			IOption op = (IOption)optionValues;

			this.saveToServerTimeout = op.getSaveToServerTimeout();
			this.keyType = op.getKeyType();
			this.region = op.getRegion();
			this.launcherPackageName = op.getLauncherIdentifier();
			this.launcherLinkUrl = op.getLauncherLinkURL();
			this.watchReceivedFile = op.isWatchReceivedFile();
		}
	}

	@Override
	public String stateToString(int state) {
		String result;

		switch(state) {
			case DetailedState.ERROR_NO_REQUEST: result = "ERROR_NO_REQUEST"; break;
			default: result = super.stateToString(state); break;
		}

		return result;
	}
}
