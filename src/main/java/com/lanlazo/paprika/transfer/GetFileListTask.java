package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.storage.FileHelper;
import com.lanlazo.paprika.transfer.storage.HashUtil;

public class GetFileListTask extends DownloadReqTask {
	/**
	 * Static, so paths accumulate across every GetFileListTask in the process; the synchronized
	 * wrapper guards concurrent add calls from tasks on different threads.
	 */
	private static Set<String> usedFilePaths = Collections.synchronizedSet(new HashSet<String>());
	private String peerDeviceId;
	private String path;
	private boolean forceReload;
	/**
	 * Two names for the same listing: the plain one embeds the URL-encoded path, the hashed one
	 * the MD5 hex of the path; wherever both exist, the hashed file is the one parsed.
	 */
	private File plainCacheFile;
	private File hashedCacheFile;
	
	/**
	 * Null until a list has been parsed; then taken from the top-level "type" key.
	 */
	private FileType listType;
	private FileEntry[] fileEntries;
	
	/**
	 * A non-null thumbnailType is the switch that makes requestDownloadKey send all three
	 * thumbnail fields; parsing a list also overwrites them with the values in the file.
	 */
	private int thumbnailSizeX;
	private int thumbnailSizeY;
	private String thumbnailType;
	
	public static enum FileType {
		ROOT,
		DIR,
		FILE;
	}
	/**
	 * Keys for getValue: FILE_INFO yields the FileEntry array, PATH_TYPE the FileType of the
	 * listing.
	 */
	public static class Value extends DownloadTask.Value {
		public static final int FILE_INFO = 0x100000;
		public static final int PATH_TYPE = 0x100001;
	}
	
	public static class Option extends DownloadTask.Option {
		public static final int THUMBNAIL_SIZE_X = 0x100001;
		public static final int THUMBNAIL_SIZE_Y = 0x100002;
		public static final int THUMBNAIL_TYPE = 0x100003;
	}
	
	public interface IOption extends DownloadTask.IOption {
		int getThumbnailSizeX();
		int getThumbnailSizeY();
		String getThumbnailType();
	}
	
	public static class DetailedState extends TransferTask.DetailedState {
		public static final int ERROR_WRONG_FILE_LIST = 552;
	}
	
	/**
	 * One element of the "file" array; keys absent from the JSON leave their field at null or 0.
	 */
	public final class FileEntry {
		String path;
		long size;
		FileType type;
		int time;
		byte[] thumbnail;
	}
	
	public GetFileListTask(Context context, String peerDeviceId, String path) {
		this(context, peerDeviceId, path, false);
	}
	
	public GetFileListTask(Context context, String peerDeviceId, String path, boolean forceRequest) {
		// The destination Uri is a ".mydevice" folder under the app cache directory.
		super(context, peerDeviceId, new String[]{"list://" + path}, Uri.fromFile(new File(context.getCacheDir(), ".mydevice")));
				
		this.peerDeviceId = peerDeviceId;
		this.path = path;
		this.forceReload = forceRequest;
	}
	
	/**
	 * Any exception, including a wrong JSON type for a known key, becomes ERROR_WRONG_FILE_LIST.
	 * fileEntries is replaced only on success, but listType and the thumbnail fields may already
	 * have changed when a later key fails.
	 */
	private void parseFileList(File file) throws TaskException {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();
		FileInputStream ins = null;

		try {
			byte [] bytes = new byte[(int) file.length()];
			InputStream is = new FileInputStream(file);
			is.read(bytes);
			is.close();
			// validates the whole document before it is read as a stream
			new JSONObject(new String(bytes));

			ins = new FileInputStream(file);
			JsonReader reader = new JsonReader(new InputStreamReader(ins, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("type")) {
					listType = parseFileType(reader.nextString());
				} else if (name.equals("thumbnail_size_x")) {
					thumbnailSizeX = reader.nextInt();
				} else if (name.equals("thumbnail_size_y")) {
					thumbnailSizeY = reader.nextInt();
				} else if (name.equals("thumbnail_type")) {
					thumbnailType = reader.nextString();
				} else if (name.equals("file")) {
					reader.beginArray();
					while (reader.hasNext()) {
						FileEntry entry = new FileEntry();
						reader.beginObject();
						while(reader.hasNext()) {
							String n = reader.nextName();
							if (n.equals("path")) {
								entry.path = reader.nextString();
							} else if (n.equals("size")) {
								entry.size = reader.nextLong();
							} else if (n.equals("time")) {
								entry.time = reader.nextInt();
							} else if (n.equals("type")) {
								entry.type = parseFileType(reader.nextString());
							} else if (n.equals("thumbnail")) {
								String encoded = reader.nextString();
								if (encoded != null) {
									entry.thumbnail = Base64.decode(encoded, Base64.NO_WRAP);
								}
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						list.add(entry);
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (ins != null) try { ins.close(); } catch (IOException ignored) { }
			throw new TaskException(DetailedState.ERROR_WRONG_FILE_LIST);
		}

		// A listing with no "file" key or an empty array yields a zero-length array, not null.
		fileEntries = list.toArray(new FileEntry[list.size()]);
	}

	/**
	 * "root" maps to ROOT, "dir" or "d" to DIR, and every other string, including unknown ones, to
	 * FILE.
	 */
	private static FileType parseFileType(String fileType) {
		if (fileType.equals("root")) {
			return FileType.ROOT;
		} else if (fileType.equals("dir") || fileType.equals("d")) {
			return FileType.DIR;
		} else {
			return FileType.FILE;
		}
	}

	@Override
	protected final void requestDownloadKey() throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("peer_device_id", peerDeviceId);
		JSONArray jfiles = new JSONArray();
		JSONObject jfile = new JSONObject();
		jfile.put("path", "list://" + path);

		if (thumbnailType != null) {
			jfile.put("thumbnail_size_x", thumbnailSizeX);
			jfile.put("thumbnail_size_y", thumbnailSizeY);
			jfile.put("thumbnail_type", thumbnailType);
		}
		jfiles.put(jfile);
		body.put("file", jfiles);

		URL url = new URL(apiUrl, "mydevice/download");

		JSONObject response = session.requestObjectWithExtras(url, body);

		// A response without "key" leaves key null.
		this.key = response.optString("key", null);
	}

	@Override
	protected final void reportResult(final String state) {
		// Only the "complete" state triggers parsing; a parse failure reports ERROR then
		// FINISHED_ERROR and returns without passing "complete" on to super.
		if (state.equals("complete")) {
			try {
				parseFileList(hashedCacheFile.exists() ? hashedCacheFile : plainCacheFile);
			} catch (TaskException e) {
				this.progress(State.ERROR, e.errorCode);
				this.progress(State.FINISHED, DetailedState.FINISHED_ERROR);
				return;
			}
		}
		super.reportResult(state);
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "recv_req_list";
	}
	
	
	@Override
	public void run() {
		
		try {
			// URLEncoder turns "/" into %2F and a space into +, so path "/a b" gives
			// ".sa_list_<peer>_%2Fa+b".
			plainCacheFile = new File(FileHelper.toFile(initialUri), String.format(".sa_list_%s_%s", peerDeviceId, URLEncoder.encode(path, "UTF-8")));
			hashedCacheFile = new File(FileHelper.toFile(initialUri), String.format(".sa_list_%s_%s", peerDeviceId, HashUtil.md5Hex(path)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			return;
		}
		
		// Deleting both caches makes the exists check below fall through to a fresh download.
		if (forceReload) {
			if (plainCacheFile.exists()) {
				plainCacheFile.delete();
			}
			if (hashedCacheFile.exists()) {
				hashedCacheFile.delete();
			}
		}

		// A cache hit finishes without any network request, reporting the same error pair as
		// reportResult on a bad file.
		if (plainCacheFile.exists() || hashedCacheFile.exists()) {
			try {
				parseFileList(hashedCacheFile.exists() ? hashedCacheFile : plainCacheFile);
				this.progress(State.FINISHED, DetailedState.FINISHED_SUCCESS);
			} catch (TaskException e) {
				this.progress(State.ERROR, e.errorCode);
				this.progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			}
		} else {
			super.run();
		}
		
		if (files != null) {
			for (FileState fs : files) {
				File filePath = FileHelper.toFile(fs.getFile());
				usedFilePaths.add(filePath.getAbsolutePath());
			}
		}
	}
	
	@Override
	public Object getValue(int key) {
		switch (key) {
			case Value.FILE_INFO:
				return fileEntries;
			case Value.PATH_TYPE:
				return listType;
			default:
				return super.getValue(key);
		}
	}
	
	@Override
	public void setOptionValues(BaseTask.IOption o) {
		super.setOptionValues(o);
		
		// Applied after super so any resume setting from the option object is overridden and a
		// listing is never resumed.
		resumeIncomplete = false;
		if (o instanceof IOption) {
			IOption option = (IOption) o;
			thumbnailSizeX = option.getThumbnailSizeX();
			thumbnailSizeY = option.getThumbnailSizeY();
			thumbnailType = option.getThumbnailType();
		}
	}
	
	@Override
	public void setOption(int key, Object value) {
		// Every key goes to super first; the value for a thumbnail key must be an Integer or
		// String, or the cast throws.
		super.setOption(key, value);
		
		switch (key) {
			case Option.THUMBNAIL_SIZE_X: {
				thumbnailSizeX = (Integer)value;
				break;
			}
			case Option.THUMBNAIL_SIZE_Y: {
				thumbnailSizeY = (Integer)value;
				break;
			}
			case Option.THUMBNAIL_TYPE: {
				thumbnailType = (String)value;
				break;
			}
		}
	}
	
	
	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_WRONG_FILE_LIST:
				return "ERROR_WRONG_FILE_LIST";
			default:
				return super.stateToString(state);
		}
	}
}
