/*
 * Runs a file transfer as an authenticated task. run prepares two sessions that share the auth
 * token and the parallel option, then either syncs them (HYBRID mode on a network other than
 * "mobile") or drives the secondary one through transferWithRetry, and finally maps the session
 * state to a FINISHED result. runSession pushes the local state to the server through
 * updateSessionState; when the server answers "transfer", transferFiles registers each file's URL
 * in urlIndexMap and queues it before the controller runs. TransferProgressListener maps each
 * callback URL back to its index in files and updates that FileState. reportTaskError turns error
 * and final states into analytics events.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanlazo.paprika.transfer.local.LocalInfo;
import com.lanlazo.paprika.transfer.protocol.BaseTransfer;
import com.lanlazo.paprika.transfer.protocol.QueuedTransfer;
import com.lanlazo.paprika.transfer.request.TransferSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Subclasses supply the transfer itself through doTransfer, transferFile, onFileComplete,
 * syncSessions and updateSessionState.
 */
public abstract class TransferTask extends AuthBaseTask {
	public enum Mode {
		DIRECT, UPLOAD, HYBRID
	}

	public static class State extends AuthBaseTask.State {
		public static final int TRANSFERRING = 100;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int PREPARING_REQUEST_KEY = 2570;
		public static final int PREPARING_UPDATED_KEY = 2571;
		public static final int PREPARING_REQUEST_MODE = 2572;
		public static final int PREPARING_UPDATED_MODE = 2573;
		public static final int PREPARING_UPDATED_FILE_LIST = 2574;
		public static final int PREPARING_WAIT_NETWORK = 2575;


		public static final int TRANSFERRING_ACTIVE = 25601;
		public static final int TRANSFERRING_PASSIVE = 25602;
		public static final int TRANSFERRING_SERVER = 25603;
		public static final int TRANSFERRING_START_NEW_FILE = 25604;
		public static final int TRANSFERRING_END_FILE = 25605;
		public static final int TRANSFERRING_RESUME = 25606;
		public static final int TRANSFERRING_PAUSE = 25607;

		public static final int ERROR_FILE_NETWORK = 522;
		public static final int ERROR_FILE_WRONG_PROTOCOL = 523;
		public static final int ERROR_FILE_BY_PEER = 524;
	}


	public static class Value extends BaseTask.Value {
		public static final int KEY = 256;
		public static final int FILE_STATE = 257;
		public static final int PEER_DEVICE_ID = 258;
		public static final int EXPIRES_TIME = 259;
		public static final int MODE = 260;
	}

	/**
	 * The value set for IS_USING_PARALLEL_TRANSFER is cast to Boolean in setOption, so it must be
	 * a non-null Boolean.
	 */
	public static class Option extends AuthBaseTask.Option {
		public static final int IS_USING_PARALLEL_TRANSFER = 257;
	}

	public interface IOption extends AuthBaseTask.IOption {
		boolean isUsingParallelTransfer();
	}

	/**
	 * A new listener is created for each transferFiles call, so lastUpdateTime throttles progress
	 * separately for each session run.
	 */
	protected class TransferProgressListener implements BaseTransfer.ProgressListener {
		private TransferSession session;
		private long lastUpdateTime = 0;

		protected TransferProgressListener(TransferSession session) {
			this.session = session;
		}

		@Override
		public void onStateChanged(URL url, Uri path, long transferredSize, long totalSize, int event) throws FileNotFoundException {
			Integer index;
			FileState state;

			// The map is filled under the same lock in transferFiles, while callbacks may arrive
			// on the controller's threads.
			synchronized (urlIndexMap) {
				index = urlIndexMap.get(url);
			}

			// Callbacks for URLs that were never registered are ignored.
			if(index == null) return;

			state = files[index.intValue()];

			if(state == null) return;

			// A negative total means the size was unknown; the first non-negative size reported by
			// the transfer fills it in.
			if(state.getTotalSize() < 0 && totalSize >= 0) {
				state.totalSize = totalSize;
			}

			// addTransferred keeps the maximum, so a smaller late value never lowers the file's
			// progress.
			state.addTransferred(transferredSize);

			// Recording the bytes per index lets transferFiles skip files whose sentBytes match
			// the remote size on a later run.
			if(session.sentBytes != null && index < session.sentBytes.length) {
				session.sentBytes[index] = transferredSize;
			}

			// Once finished, no further progress is reported for the file, so onFileComplete runs
			// at most once per file.
			if(state.finished) return;

			// A COMPLETED event counts as the end of the file only when isDone agrees by size;
			// otherwise it is reported below as TRANSFERRING_PAUSE.
			if(event == BaseTransfer.TransferEvent.COMPLETED && state.isDone()) {
				state.finished = true;
				onFileComplete(state);
			}

			int detailedState;

			// started is read here before it is set below, so the first STARTED reports
			// TRANSFERRING_START_NEW_FILE and any later one reports TRANSFERRING_RESUME.
			if(event == BaseTransfer.TransferEvent.STARTED) detailedState = (state.started ? DetailedState.TRANSFERRING_RESUME : DetailedState.TRANSFERRING_START_NEW_FILE);
			else if(event == BaseTransfer.TransferEvent.COMPLETED) detailedState = (state.finished ? DetailedState.TRANSFERRING_END_FILE : DetailedState.TRANSFERRING_PAUSE);
			else if(session.mode == TransferSession.TransferMode.ACTIVE) detailedState = DetailedState.TRANSFERRING_ACTIVE;
			else if(session.mode == TransferSession.TransferMode.PASSIVE) detailedState = DetailedState.TRANSFERRING_PASSIVE;
			else detailedState = DetailedState.TRANSFERRING_SERVER;


			if(event == BaseTransfer.TransferEvent.STARTED) {
				state.started = true;
			}

			long curTime = System.currentTimeMillis();

			// Progress events are throttled to one update per 100 ms
			if(state.getTotalSize()!=-1 && ( event != BaseTransfer.TransferEvent.PROGRESS || (!session.parallelTransfer && (curTime - lastUpdateTime >= 100)))) {
				if(!state.isExcluded()) {
					progress(State.TRANSFERRING, detailedState, state);
					// The timestamp is also reset by STARTED and COMPLETED events, so a PROGRESS
					// event right after one of them waits a further 100 ms.
					lastUpdateTime = curTime;
				}
			}
		}
	}

	/**
	 * Picks the 1024-based unit from the logarithm and rounds half up, e.g. 1,572,864 gives
	 * digitGroups 2, 1.5 + 0.5 = 2, so "2 MB".
	 */
	private static String formatSize(long size) {
		if (size <= 0) return "0";

		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return String.valueOf((int) (size / Math.pow(1024, digitGroups) + 0.5)) + " " + units[digitGroups];
	}

	/**
	 * Rounds to the leading digit, e.g. 3,456: roundPow is 1000, (int)(3.456 + 0.5) is 3, times
	 * 1000 gives "3000"; 3,600 gives "4000".
	 */
	private static String roundSize(long size) {
		if (size <= 0) return "0";

		double roundPow = Math.pow(10, (int) Math.log10(size));
		return String.valueOf((int) (size / roundPow + 0.5) * (int) roundPow);
	}

	public TransferTask(Context context) {
		super(context);
	}

	@Override
	protected void reportTaskError(int state, int detailedState) {
		String cat = getAnalyticsCategory();
		Map<String, String> props = new HashMap<String, String>();


		// ERROR reports an error; FINISHED reports the final result, with the codes sent by
		// reportResult.
		if(state == State.ERROR) {
			sendAnalyticsEvent(cat, "task_error", stateToString(detailedState).toLowerCase());
			props.put("error", stateToString(detailedState).toLowerCase());
			sendFlurryEvent(cat, props);
		}
		else if(state == State.FINISHED) {
			String event = "transfer_success";
			switch(detailedState) {
				case DetailedState.FINISHED_CANCEL:
					event = "transfer_cancel";
					props.put("result", "cancel");
					break;
				case DetailedState.FINISHED_ERROR:
					event = "transfer_fail";
					props.put("result", "fail");
					break;
				case DetailedState.FINISHED_SUCCESS:
					props.put("result", "success");
					break;
			}

			TransferSession session = null;

			// Stats come from the session that has a controller, preferring the primary one.
			if(primarySession != null && primarySession.controller != null) session = primarySession;
			else if(secondarySession != null && secondarySession.controller != null) session = secondarySession;

			if(files != null) {
				sendAnalyticsEvent(cat, event, "transfer_file_number", files.length);
				
				props.put("number", Integer.toString(files.length));

				long totalSize = 0, transferredSize = 0;

				Map<String, Integer> typeMap = new HashMap<String, Integer>();

				for(FileState f : files) {
					totalSize += f.getTotalSize();

					// lastDot > 0 puts names with no dot, or only a leading dot, under the empty
					// type key.
					int lastDot = f.getPathName().lastIndexOf('.');
					String type = "";
					if(lastDot > 0) type = f.getPathName().substring(lastDot + 1).toLowerCase(Locale.getDefault());

					typeMap.put(type, typeMap.containsKey(type) ? typeMap.get(type) + 1 : 1);
				}

				sendAnalyticsEvent(cat, event, "transfer_file_size", totalSize);
				props.put("size", Long.toString(totalSize));
				props.put("size_readable", formatSize(totalSize));
				props.put("size_round", roundSize(totalSize));

				String types = "";
				for(Map.Entry<String, Integer> entry : typeMap.entrySet()) {
					sendAnalyticsEvent(cat, event, "transfer_file_type_" + entry.getKey(), entry.getValue());

					// Builds a list such as "jpg:2,png:1"; its order follows the HashMap iteration
					// and is not fixed.
					types += (types.isEmpty() ? "" : ",") + entry.getKey() + ":" + entry.getValue();
				}
				props.put("type", types);

				// Speed is only computed with a positive elapsed time, which also keeps the
				// division below from dividing by zero.
				if(session != null && session.elapsedTime > 0) {
					for(FileState f : files) transferredSize += f.getTransferSize();

					// session.elapsedTime is taken as milliseconds, which gives bytes per second, e.g.
					// 5,000,000 bytes over 2000 ms gives 2,500,000.
					transferredSize = transferredSize * 1000 / session.elapsedTime;

					sendAnalyticsEvent(cat, event, "transfer_file_speed", transferredSize);
					props.put("speed", Long.toString(transferredSize));
					props.put("speed_readable", formatSize(transferredSize) + "/s");
					props.put("speed_round", roundSize(transferredSize));
				}
			}

			if(session != null) {
				switch(session.mode) {
					case TransferSession.TransferMode.ACTIVE:
						sendAnalyticsEvent(cat, event, "transfer_mode_active");
						props.put("mode", "active");
						break;
					case TransferSession.TransferMode.PASSIVE:
						sendAnalyticsEvent(cat, event, "transfer_mode_passive");
						props.put("mode", "passive");
						break;
					case TransferSession.TransferMode.SERVER_IP:
						sendAnalyticsEvent(cat, event, "transfer_mode_server");
						props.put("mode", "server");
						break;
				}
			}

			if(networkType != null) {
				sendAnalyticsEvent(cat, event, "transfer_network_" + networkType);
				props.put("network", networkType);
			}

			// Without a session only the analytics events above are sent, not the props event.
			if(session != null) {
				sendFlurryEvent(cat, props);
			}
		}
	}

	/**
	 * Called from doRequest; it is the task body that subclasses implement.
	 */
	protected abstract void doTransfer() throws TaskException, IOException, JSONException;

	/**
	 * Called from the listener once for each file, when a COMPLETED event arrives and the file's
	 * sizes show it is done.
	 */
	protected abstract void onFileComplete(FileState state) throws FileNotFoundException;

	/**
	 * Called once per unfinished file with the offset the remote side has already received;
	 * controller.transfer runs only after every file has been passed here.
	 */
	protected abstract void transferFile(BaseTransfer controller, URL url, FileState state, long startOffset) throws IOException;

	@Override
	protected void doRequest() throws TaskException, IOException, JSONException {
		doTransfer();
	}

	/**
	 * Tracks one file's progress. transferSize only grows, and a totalSize of -1 means the size is
	 * unknown.
	 */
	public class FileState {
		private Uri file;

		private String pathName;

		private long transferSize;

		long totalSize;

		long modifiedTime;

		boolean started;

		boolean finished;

		/**
		 * Throws in this class, so a caller needs a subclass that overrides it.
		 */
		Uri getTempFile() {
			throw new IllegalStateException("Temp file path is not resolved.");
		}

		FileState(Context context, Uri file, String pathName, long transferredSize, long totalSize, long modifiedTime) {
			init(context, file, pathName, transferredSize, totalSize, modifiedTime);
		}

		final synchronized void addTransferred(long transferredSize) {
			// Excluded files never accumulate transferred bytes.
			if(!isExcluded()) transferSize = Math.max(transferSize, transferredSize);
		}

		/**
		 * Re-initialising keeps the larger transferred size, so progress survives a refreshed file
		 * list.
		 */
		synchronized void init(Context context, Uri file, String pathName, long transferredSize, long totalSize, long modifiedTime) {
			this.file = file;
			this.pathName = pathName;
			this.transferSize = Math.max(this.transferSize, transferredSize);
			this.totalSize = totalSize;
			this.modifiedTime = modifiedTime;
		}

		final synchronized boolean isDone() {
			// Total 100 with 100 transferred is done; with an unknown total (-1), any byte
			// transferred counts as done; excluded files are always done.
			return (totalSize != -1 && transferSize >= totalSize) || (totalSize == -1 && transferSize > 0) || isExcluded();
		}

		public Uri getFile() {
			return file;
		}

		public String getPathName() {
			return pathName;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public synchronized long getTransferSize() {
			// Negative counts are reported as 0.
			return (transferSize >= 0) ? transferSize : 0;
		}

		public boolean isComplete() {
			// Needs both the listener's finished flag and the size check; isAllFilesComplete
			// relies on this.
			return finished && isDone();
		}

		public boolean isExcluded() { return false; }
	}
	
	/**
	 * run calls it in HYBRID mode with the secondary session as local and the primary as remote.
	 */
	protected abstract boolean syncSessions(TransferSession local, TransferSession remote);
	
	// Session params

	protected String key;

	/**
	 * Indexes here match the urlIndexMap values and the indexes of session.sentBytes and
	 * session.files.
	 */
	protected FileState[] files;

	protected Mode mode = Mode.DIRECT;

	protected String peerDeviceId;

	/**
	 * Exposed through getValue(Value.EXPIRES_TIME) as a boxed Long.
	 */
	protected long expiresTime;

	/**
	 * When non-null, setupSessions sets it as the server URL on both sessions.
	 */
	protected String server;

	// Utilities

	private AtomicBoolean networkAvailable = new AtomicBoolean(true);

	/**
	 * The primary session is the one marked direct; while it transfers, the secondary is limited
	 * to 50 KiB/s.
	 */
	private TransferSession primarySession;
	private TransferSession secondarySession;

	/**
	 * The map also serves as the lock for all reads and writes of it.
	 */
	protected final Map<URL, Integer> urlIndexMap = new HashMap<URL, Integer>();

	/**
	 * Set by runSession from the active network and reported with the final analytics events.
	 */
	private String networkType;

	private boolean useParallelTransfer;

	@Override
	public void setOption(int key, Object value) {
		super.setOption(key, value);

		switch(key) {
			case Option.IS_USING_PARALLEL_TRANSFER: useParallelTransfer = (Boolean)value; break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption src) {
		super.setOptionValues(src);

		if(src instanceof IOption) {
			useParallelTransfer = ((IOption)src).isUsingParallelTransfer();
		}
	}

	/**
	 * Returns whether the file list changed; runSession then reports PREPARING_UPDATED_FILE_LIST
	 * with files.
	 */
	protected abstract boolean updateSessionState(TransferSession session, String state, LocalInfo localInfo) throws TaskException, IOException, JSONException;


	protected TransferSession createSession(String key) {
		return new TransferSession(context, key);
	}

	/**
	 * Waits for a network, sends the local state, and transfers files only when the session's
	 * server state is "transfer". Failures become TaskExceptions: server I/O gives
	 * ERROR_SERVER_NETWORK, bad JSON ERROR_SERVER_WRONG_PROTOCOL, file I/O ERROR_FILE_NETWORK, a
	 * bad URL ERROR_FILE_WRONG_PROTOCOL, anything else UNKNOWN.
	 */
	protected void runSession(TransferSession session) throws TaskException {
		boolean curSessionUpdated;
		String sessionState;

		waitForNetwork();


		try {
			// Ready to transfer
			progress(State.PREPARING, DetailedState.PREPARING_REQUEST_MODE);

			LocalInfo localInfo = LocalInfo.fromActiveNetwork(getContext());
			networkType = localInfo.networkType;

			// A task or session cancel wins; then "complete" if every file is complete; otherwise
			// "transfer".
			sessionState = (isCancelled.get() || session.cancelled) ? "cancel" :
					(isAllFilesComplete() ? "complete" : "transfer");

			curSessionUpdated = updateSessionState(session, sessionState, localInfo);

			progress(State.PREPARING, DetailedState.PREPARING_UPDATED_MODE);

			if(curSessionUpdated) progress(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);
		}
		catch(IOException e) {
			throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
		}
		catch(JSONException e) {
			throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
		}
		catch(BaseTask.TaskException e) {
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new BaseTask.TaskException(DetailedState.UNKNOWN, e.getMessage());
		}

		// session.state holds the state left by updateSessionState; any value other than
		// "transfer" ends the run without transferring.
		if("complete".equals(session.state)) return;

		// File transfer

		if(!"transfer".equals(session.state)) return;


		// A "transfer" state with no file list is treated as a protocol error.
		if(files == null) throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, null);

		// While the direct session runs, the secondary one is throttled to 51,200 bytes per
		// second; the finally block sets it back to 0.
		if(session.direct) {
			secondarySession.setSpeedLimit(50 * 1024);
		}

		try {
			transferFiles(session);
		}
		catch(MalformedURLException e) {
			throw new TaskException(DetailedState.ERROR_FILE_WRONG_PROTOCOL, e.getMessage());
		}
		catch(IOException e) {
			e.printStackTrace();

			throw new TaskException(DetailedState.ERROR_FILE_NETWORK, e.getMessage());
		}
		catch(TaskException e) {
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new BaseTask.TaskException(DetailedState.UNKNOWN, e.getMessage());
		}
		finally {
			if(session.direct) {
				secondarySession.setSpeedLimit(0);
			}
		}
	}

	/**
	 * Queues every file not already finished on both sides, then starts the controller with the
	 * parallel count, or 1 when parallel transfer is off.
	 */
	protected void transferFiles(TransferSession session) throws TaskException, IOException {
		QueuedTransfer controller = session.controller;
		controller.setListener(new TransferProgressListener(session));
		URL url = null;

		try {
			for (int i = 0; i < files.length; i++) {
				// A cancel stops queueing, but files already queued are still passed to
				// controller.transfer.
				if(isCancelled.get()) break;

				FileState state = files[i];

				// A file counts as sent when the session's sentBytes for its index equals the
				// remote size; it is skipped only if the listener has also marked it finished.
				boolean completed = session.sentBytes != null && i < session.sentBytes.length && session.files != null && i < session.files.length && session.sentBytes[i] == session.files[i].size;

				if (completed && state.finished) {
					continue;
				}

				TransferSession.RemoteFile remoteFile = session.getFile(i);

				// A negative remote count is treated as 0, so the file starts from the beginning.
				long startOffset = Math.max(remoteFile.sentBytes, 0);

				url = new URL(remoteFile.url);

				// The URL is registered before transferFile so callbacks for it can find the
				// index.
				synchronized (urlIndexMap) {
					urlIndexMap.put(url, i);
				}
				transferFile(controller, url, state, startOffset);
			}

			controller.transfer(session.parallelTransfer ? session.parallelNumber : 1);
		}
		catch(ConnectException e) {
			// In ACTIVE mode the unreachable host:port is added to the session's blackList; a URL
			// with no port uses its scheme's default, e.g. 80 for http. The exception is rethrown
			// and runSession maps it to ERROR_FILE_NETWORK.
			if(session.mode == TransferSession.TransferMode.ACTIVE) {
				int port = url.getPort();
				if(port < 0) port = url.getDefaultPort();
				session.blackList.add(url.getHost() + ":" + port);
			}

			throw e;
		}
	}

	/**
	 * Repeats runSession until it ends without an error and not in "transfer", the task is
	 * cancelled, or errors run out. Returns true only if the last successful run left the state
	 * "complete".
	 */
	protected boolean transferWithRetry(TransferSession session) {
		String result = null;
		int retry = 1;

		while(!isCancelled.get()) {
			try {
				runSession(session);
				result = session.state;

				// Rerunning for "transfer" does not count towards the retry limit.
				if("transfer".equals(session.state)) continue; // Immediate retry
			}
			catch(TaskException e) {
				e.printStackTrace();

				// On cancel the server is told "cancel", with cause USER_CANCELED only when the
				// task itself was cancelled; any failure of that request is ignored.
				if(isCancelled.get() || session.cancelled) {
					try {
						if(isCancelled.get()) {
							session.requestStateWithCause("cancel", "USER_CANCELED");
						}
						else {
							session.requestState("cancel");
						}
					}
					catch(Exception ignored) {}
				}
				else if(retry >= 10 || session.noRetry) {
					progress(State.ERROR, e.errorCode);

					try {
						session.updateState("fail", getErrorName(e.errorCode), LocalInfo.fromActiveNetwork(getContext()));
					}
					catch(Exception ignored) {}

					break;
				}
				else {
					waitSeconds(3);
					retry++;
					continue;
				}
			}
			break;
		}

		return "complete".equals(result);
	}

	@Override
	public void cancel() {
		super.cancel();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if(primarySession != null) primarySession.cancel();
				if(secondarySession != null) secondarySession.cancel();
			}
		}).start();
	}

	/**
	 * A cancelled task reports FINISHED_CANCEL whatever the state; null, "fail" and unknown states
	 * report FINISHED_ERROR.
	 */
	void reportResult(String sessionState) {
		if(isCancelled.get()) {
			progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
		}
		else if(sessionState == null || sessionState.equals("fail")) {
			progress(State.FINISHED, DetailedState.FINISHED_ERROR);
		}
		else if(sessionState.equals("complete")) {
			progress(State.FINISHED, DetailedState.FINISHED_SUCCESS);
		}
		else if(sessionState.equals("cancel")) {
			progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
		}
		else {
			progress(State.FINISHED, DetailedState.FINISHED_ERROR);
		}
	}



	/**
	 * 1,800 one-second sleeps, about 30 minutes.
	 */
	private static final int MAX_WAIT_NETWORK = 60 * 30;

	/**
	 * Checks connectivity at first and then every 10 seconds, reports PREPARING_WAIT_NETWORK once,
	 * and returns on network, cancel, interrupt or timeout without any error, so callers go on
	 * either way.
	 */
	protected void waitForNetwork() {
		int total = 0;

		while(total < MAX_WAIT_NETWORK) {
			if(total % 10 == 0) {
				ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
				if(activeNetwork != null) {
					networkAvailable.set(true);
				}
				else {
					networkAvailable.set(false);
				}
			}

			if(isCancelled.get() || networkAvailable.get()) break;

			if(total == 0) {
				progress(State.PREPARING, DetailedState.PREPARING_WAIT_NETWORK);
			}

			try {
				Thread.sleep(1000);
				total++;
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				break;
			}

		}
	}

	/**
	 * Authenticates first, then creates both sessions with the key and gives each its own
	 * AuthTokenValue built from the authenticated device id and password.
	 */
	protected void setupSessions() throws TaskException {
		waitForNetwork();

		progress(State.PREPARING, DetailedState.PREPARING_REQUEST_KEY);


		super.runAuthenticated();

		primarySession = createSession(key);
		primarySession.direct = true;
		secondarySession = createSession(key);


		for(TransferSession session : new TransferSession[] {primarySession, secondarySession}) {
			session.setAuthToken(new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword()));
			session.parallelTransfer = useParallelTransfer;

			if(server != null) {
				session.setServerUrl(server);
			}
		}

		if(key != null) {
			progress(State.PREPARING, DetailedState.PREPARING_UPDATED_KEY, key);
		}
	}
	@Override
	protected void progress(int state, int detailedState, Object extra) {
		super.progress(state, detailedState, extra);
	}

	@Override
	public void run() {
		// Sessions are cleared first so a failed setup leaves both null and run stops after
		// reporting.
		primarySession = null;
		secondarySession = null;

		try {
			setupSessions();
		}
		catch(TaskException e) {
			// A failure during a cancel reports only FINISHED_CANCEL; otherwise ERROR is reported
			// before FINISHED_ERROR.
			int result;
			if(isCancelled.get()) {
				result = DetailedState.FINISHED_CANCEL;
			}
			else {
				progress(State.ERROR, e.errorCode);
				result = DetailedState.FINISHED_ERROR;
			}
			progress(State.FINISHED, result);
		}

		if(primarySession == null && secondarySession == null) return;

		LocalInfo localInfo = LocalInfo.fromActiveNetwork(getContext());

		TransferSession session;

		// HYBRID is used only when the network type is not "mobile"; otherwise only the secondary
		// session runs and the primary stays unused.
		if(mode == Mode.HYBRID && !"mobile".equals(localInfo.networkType)) {
			syncSessions(secondarySession, primarySession);

			// The primary result is taken only if it has a controller and reached "complete";
			// otherwise the secondary session's state is reported.
			if(primarySession.controller != null && "complete".equals(primarySession.state)) {
				session = primarySession;
			}
			else {
				if(secondarySession.cancelledByPeer) progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
				session = secondarySession;
			}
		}
		else {
			transferWithRetry(secondarySession);
			if(secondarySession.cancelledByPeer) progress(State.ERROR, DetailedState.ERROR_FILE_BY_PEER);
			session = secondarySession;
		}

		reportResult(session.state);
	}

	@Override
	public String stateToString(int state) {
		switch(state) {
			case State.TRANSFERRING:
				return "TRANSFERRING";
			case DetailedState.PREPARING_REQUEST_KEY:
				return "PREPARING_REQUEST_KEY";
			case DetailedState.PREPARING_UPDATED_KEY:
				return "PREPARING_UPDATED_KEY";
			case DetailedState.PREPARING_REQUEST_MODE:
				return "PREPARING_REQUEST_MODE";
			case DetailedState.PREPARING_UPDATED_MODE:
				return "PREPARING_UPDATED_MODE";
			case DetailedState.PREPARING_UPDATED_FILE_LIST:
				return "PREPARING_UPDATED_FILE_LIST";
			case DetailedState.PREPARING_WAIT_NETWORK:
				return "PREPARING_WAIT_NETWORK";
			case DetailedState.TRANSFERRING_ACTIVE:
				return "TRANSFERRING_ACTIVE";
			case DetailedState.TRANSFERRING_PASSIVE:
				return "TRANSFERRING_PASSIVE";
			case DetailedState.TRANSFERRING_SERVER:
				return "TRANSFERRING_SERVER";
			case DetailedState.TRANSFERRING_START_NEW_FILE:
				return "TRANSFERRING_START_NEW_FILE";
			case DetailedState.TRANSFERRING_END_FILE:
				return "TRANSFERRING_END_FILE";
			case DetailedState.TRANSFERRING_RESUME:
				return "TRANSFERRING_RESUME";
			case DetailedState.TRANSFERRING_PAUSE:
				return "TRANSFERRING_PAUSE";
			case DetailedState.ERROR_FILE_NETWORK:
				return "ERROR_FILE_NETWORK";
			case DetailedState.ERROR_FILE_WRONG_PROTOCOL:
				return "ERROR_FILE_WRONG_PROTOCOL";
			case DetailedState.ERROR_FILE_BY_PEER:
				return "ERROR_FILE_BY_PEER";
			default:
				return super.stateToString(state);
		}
	}

	@Override
	public String getErrorName(int error) {
		switch(error) {
			case DetailedState.ERROR_FILE_NETWORK:
				return "SERVER_FILE_ERROR";
			case DetailedState.ERROR_FILE_WRONG_PROTOCOL:
				return "PROTOCOL_ERROR";
			case DetailedState.ERROR_FILE_BY_PEER:
				return "USER_CANCELED";
			default:
				return super.getErrorName(error);
		}
	}

	@Override
	public Object getValue(int key) {
		switch (key) {
		case Value.KEY:
			return this.key;

		case Value.FILE_STATE:
			return files != null ? files : new FileState[0];

		case Value.PEER_DEVICE_ID:
			if(peerDeviceId != null) return peerDeviceId;
			if(primarySession != null && primarySession.peerDeviceId != null) return primarySession.peerDeviceId;
			if(secondarySession != null && secondarySession.peerDeviceId != null) return secondarySession.peerDeviceId;
			return null;

		case Value.EXPIRES_TIME:
			return expiresTime;

		case Value.MODE:
			return this.mode;

		}

		return super.getValue(key);
	}

	/**
	 * False when there is no file list; an empty array counts as all complete.
	 */
	protected final boolean isAllFilesComplete() {
		if(files == null) return false;

		synchronized (files) {
			for(FileState file : files) {
				if(!file.isComplete()) return false;
			}
		}

		return true;
	}

}
