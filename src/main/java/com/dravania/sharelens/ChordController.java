/*
 * Links this device's camera and UI to a Chord network, where it can stream its own camera or
 * follow another node as current server. Zoom, focus and picture requests go to the local
 * CameraController when currentServer is empty, and otherwise go out as text commands such as
 * "zoom;" plus JSON over the channel ch. In server mode, submitFrame compresses each preview to
 * JPEG and wakes serverLoop, which passes the newest frame to sendFrame. sendFrame queues per-node
 * send tasks on executor, which only startServer creates. joinedNodes is shared by the UI, server
 * and pool threads, and they guard it by locking the map itself.
 */
package com.dravania.sharelens;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.sharelens.net.GroupPlayState;
import com.dravania.sharelens.net.gson.FocusParams;
import com.dravania.sharelens.net.gson.FrameInfo;
import com.dravania.sharelens.net.gson.NodeState;
import com.dravania.sharelens.net.gson.ShotNotify;
import com.dravania.sharelens.net.gson.ZoomParams;
import com.dravania.sharelens.platform.ShareLensApplication;
import com.dravania.sharelens.ui.UiController;
import com.dravania.sharelens.util.CameraController;
import com.dravania.sharelens.util.JoinedNodeIteratorCallback;
import com.dravania.sharelens.util.ReceivedFrameCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class ChordController implements ChordManager.INetworkListener {

	/**
	 * One sequence number for frame and thumbnail messages together: each send task takes the next
	 * value when it runs, so frames and thumbs are numbered 0, 1, 2 and on in the order the tasks
	 * run.
	 */
	AtomicLong cnt = new AtomicLong(0);
	/**
	 * Copy of the last frame, made anew for each frame: sends of the one before may still hold theirs.
	 */
	byte[] frameCopy = null;

	/**
	 * Created by startServer and shut down by stopServer; it uses the default rejection policy,
	 * which throws once the queue and all threads are full.
	 */
	ThreadPoolExecutor executor = null;
	ThreadPoolExecutor computationExecutor = null;

	private Thread serverThread;
	/**
	 * Written by submitFrame and read by the server thread without a lock; volatile makes each
	 * fully built replacement visible to that thread.
	 */
	private volatile TransmitableFrame latestFrame = null;

	private UiController uiController;

	/**
	 * startServer and stopServer flip this flag, and serverLoop checks it after every wake-up.
	 */
	private AtomicBoolean isServer = new AtomicBoolean(false);

	ChordManager cm;
	/**
	 * This class only reads ch or clears it to null, and each send path checks it for null before
	 * use.
	 */
	IChordChannel ch;
	CameraController camController;
	ReceivedFrameCallback receivedFrameCallback;

	/**
	 * Keyed by node name; iteration and packetsInAir updates lock on this map, including inside
	 * the send tasks.
	 */
	Map<String, JoinedNode> joinedNodes = new HashMap<String, JoinedNode>();
	
	/**
	 * The state this node advertises to peers; setServerState broadcasts only real changes.
	 */
	ServerState currentServerState = ServerState.OFF;
	
	/**
	 * Starts as the device model and can be replaced through setServerName; peers receive it
	 * inside NodeState messages.
	 */
	String screenName = Build.MODEL;
	

	/**
	 * Bounded at 100 tasks; because it is a field, each executor that startServer builds gets this
	 * same instance.
	 */
	ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(100);
	
	

	/**
	 * Server loop. It waits for submitFrame's notify, then sends only the newest frame. A notify
	 * that arrives while a send is running is lost, so that frame is skipped. isServer is checked
	 * after each wait, so after stopServer the loop ends on its next wake-up without a send.
	 */
	Runnable serverLoop = new Runnable() {

		@Override
		public void run() {
			while (isServer.get()) {
				synchronized (serverLoop) {
					try {
						// wait must hold serverLoop's monitor, the same one submitFrame notifies
						// on, so the thread sleeps until a frame arrives.
						serverLoop.wait();
					} catch (InterruptedException e) {
						// The interrupt from stopServer arrives here; it is only printed, and the
						// loop then re-checks isServer.
						e.printStackTrace();
					}
				}
				// Read latestFrame once so that a concurrent submitFrame cannot swap the frame in
				// the middle of a send.
				TransmitableFrame frame = latestFrame;
				if (frame != null && isServer.get()) {
					sendFrame(frame.w, frame.h, frame.jpg);
				}
			}
		}
	};

	Application application;

	/**
	 * Sets up the ChordManager singleton with temp files in DCIM/ShareLens, this object as network
	 * listener and a keep-alive timeout of 10000, and routes events to handleEventLooper when one
	 * is given. The frame executor is not built here.
	 */
	public ChordController(Application application,
			Looper handleEventLooper) {
		cm = ChordManager.getInstance(application);
		cm.setTempDirectory(Environment
				  .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator
				  + "ShareLens");
		
		this.application = application;
		cm.setNetworkListener(this);
		cm.setNodeKeepAliveTimeout(10000);
		if (handleEventLooper != null) {
			cm.setHandleEventLooper(handleEventLooper);
		}
		// The SynchronousQueue holds no tasks, so a third task that arrives while both threads are
		// busy is silently dropped by DiscardPolicy.
		computationExecutor = new ThreadPoolExecutor(1, 2, 10,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.DiscardPolicy());
	}

	public UiController getUiController() {
		return uiController;
	}

	/**
	 * cb runs once per node while the map lock is held, so the map cannot change during the walk
	 * and a slow cb delays every sender.
	 */
	public void forEachJoinedNode(JoinedNodeIteratorCallback cb) {
		synchronized (joinedNodes) {
			for (String name : joinedNodes.keySet()) {
				cb.node(joinedNodes.get(name));
			}
		}
	}

	/**
	 * Thumbnails are counted per node: only a user added to an empty set sends thumbs_full, so
	 * users A then B cause one request. Unknown nodes are ignored.
	 */
	public void requestThumbsForUser(String node, String user) {
		synchronized (joinedNodes) {
			JoinedNode n = joinedNodes.get(node);
			if (n != null) {
				if (n.addThumbUser(user)) {
					requestThumbs(node, SubscribeMode.ON);
				}
			}
		}
	}

	/**
	 * thumbs_off goes out only when the set is empty after removal: after A and B, removing A
	 * sends nothing and removing B sends it. Removing from an already empty set sends it again.
	 */
	public void cancelThumbsForUser(String node, String user) {
		synchronized (joinedNodes) {
			JoinedNode n = joinedNodes.get(node);
			if (n != null) {
				if (n.removeThumbUser(user)) {
					requestThumbs(node, SubscribeMode.OFF);
				}
			}
		}
	}

	public ServerState getServerState() {
		return currentServerState;
	}

	/**
	 * A repeated value does nothing. A new one is sent as a state command to each joined node
	 * under the map lock, and the UI is then told if one is attached.
	 */
	public void setServerState(ServerState newState) {
		if (newState != currentServerState) {
			this.currentServerState = newState;
			synchronized (joinedNodes) {
				for (String nodeName : joinedNodes.keySet()) {
					sendState(nodeName, new NodeState(screenName, newState));
				}
			}
			if (uiController != null) {
				uiController.onServerStateChanged();
			}
		}
	}

	/**
	 * -1 means no connection. A successful start or onConnected sets it, and disconnect resets it.
	 */
	private int currentConnectionType = -1;

	public void startConnection(int connectionType) {

		// The cast needs the Application given to the constructor to be a ShareLensApplication.
		GroupPlayState gps = ((ShareLensApplication) application).getGroupPlayState();
		
		if (gps == GroupPlayState.CLIENT) {
			LO.i("LENSCHORD - group play is in client mode - forcing WIFI");
			connectionType = ChordManager.INTERFACE_TYPE_WIFI;
		}
		if (gps == GroupPlayState.SERVER) {
			LO.i("LENSCHORD - group play is in server mode - forcing WIFI AP");
			connectionType = ChordManager.INTERFACE_TYPE_WIFIAP;
		}

		// The connection is not restarted when it already uses this type. Only ERROR_NONE
		// records the type, so a failed start is attempted again on the next call.
		if (currentConnectionType != connectionType) {
			LO.i("LENSCHORD - Starting connectiontype#" + connectionType);
			int result = cm.start(connectionType, new ChordListener(this));
			// ERROR_INVALID_STATE triggers exactly one stop and retry.
			if (result == ChordManager.ERROR_INVALID_STATE) {
				// retry once after a stop
				cm.stop();
				result = cm.start(connectionType, new ChordListener(this));
			}
			LO.i("******************************************************************************");
			LO.i("LENSCHORD - Started connectiontype#" + connectionType
					+ " with result #" + result + ". Called from "
					+ Util.whoCalledMe(10));
			LO.i("******************************************************************************");
			if (result == ChordManager.ERROR_NONE) {
				currentConnectionType = connectionType;
			}
		}
	}

	/**
	 * Clears only local state and does not call cm.stop. ch is cleared before setCurrentServer, so
	 * its subscribe_off to the old server is skipped by sendCommand's null check. uiController is
	 * used without a null check.
	 */
	public void disconnect() {
		LO.i("******************************************************************************");
		LO.i("LENSCHORD - Stopped. Called from " + Util.whoCalledMe(10));
		LO.i("******************************************************************************");
		ch = null;
		currentConnectionType = -1;
		setCurrentServer("");
		synchronized (joinedNodes) {
			joinedNodes.clear();
		}
		uiController.removeAllRemoteNodes();
	}

	public boolean isServer() {
		return isServer.get();
	}

	/**
	 * An empty nodeId means the picture is this device's own, so it moves into the gallery as
	 * self_<millis>.jpg. For a matching joined node the file is sent as FILE_NOTIFICATION_V2 on
	 * executor, so startServer must have run, and the captured channel keeps a later disconnect
	 * from reaching the queued send.
	 */
	public void pictureReady(String nodeId, final File f) {
		if (nodeId.equals("")) {
			photoReceived(f, "self_" + System.currentTimeMillis() + ".jpg");
		}
		final IChordChannel channel = ch;
		if (channel != null) {
			synchronized (joinedNodes) {
				for (final JoinedNode node : joinedNodes.values()) {
					if (node.name.equals(nodeId)) {
						Runnable run = new Runnable() {
							@Override
							public void run() {
								LO.i("takePicture - sending PICTURE to " + node.name + " file is " + f.getAbsolutePath());
								channel.sendFile(node.name, "FILE_NOTIFICATION_V2",
										f.getAbsolutePath(), 250000);
							}
						};
						executor.execute(run);
					}
				}
			}
		}
	}

	public void requestPictureFromServer(SnapshotOptions opts) {
		if (currentServer.equals("")) {
			camController.schedulePicture(System.currentTimeMillis(), "", opts);
		} else {
			sendCommand(currentServer, "takePicture;" + new Gson().toJson(opts));
		}
	}

	/**
	 * The local path uses the rectangle translated with rotation 0. The remote path translates
	 * again with the current UI rotation, sends that rectangle and starts the UI focus indicator.
	 */
	public void requestFocusFromServer(int x, int y) {
		Rect focus = uiController.translateFocus(x, y, 0);
		LO.i("SHAREFOCUS - request screen " + x + "," + y);
		
		if (currentServer.equals("")) {
			camController.scheduleFocus(focus, "");
		} else {
			int rot = uiController.getCurrentRotation();
			focus = uiController.translateFocus(x, y, rot);
			FocusParams fp = new FocusParams(focus);
			sendCommand(currentServer, "focus;" + new Gson().toJson(fp));
			uiController.notifyFocusStart(focus, 2000);
		}
	}

	public void requestZoomFromServer(int v) {
		if (currentServer.equals("")) {
			camController.scheduleZoom(v, "");
		} else {
			ZoomParams zp = new ZoomParams(v);
			sendCommand(currentServer, "zoom;" + new Gson().toJson(zp));
		}
	}

	/**
	 * The command string is the message type and carries no payload; while ch is null the command
	 * is dropped without notice.
	 */
	private void sendCommand(String node, String command) {
		if (ch != null) {
			LO.i("LENSCHORD - sending " + command + " to " + node);
			ch.sendData(node, command, new byte[0][0]);
		}
	}

	public void requestSubscribe(String currentServerNode,
			SubscribeMode ssm) {
		String m = "";
		switch (ssm) {
		case ON:
			m = "subscribe_full";
			break;
		case OFF:
			m = "subscribe_off";
			break;
		}
		sendCommand(currentServerNode, m);
	}

	public void requestThumbs(String currentServerNode,
			SubscribeMode ssm) {
		String m = "";
		switch (ssm) {
		case ON:
			m = "thumbs_full";
			break;
		case OFF:
			m = "thumbs_off";
			break;
		}
		sendCommand(currentServerNode, m);
	}

	/**
	 * Runs on the server thread. packetsInAir counts frame and thumb sends together: at 0, a node
	 * with both modes gets a frame (1) and then a thumb (2); at 1 it gets only the frame.
	 */
	private void sendFrame(final int w, final int h, final byte[] jpg) {

		if (jpg != null) {

			// The single-element wrapper is captured by the send tasks. It points at frameCopy, not
			// at the caller's array.
			final byte[][] frameData = new byte[][] { {} };
			frameCopy = new byte[jpg.length];
			
			// The HTTP consumer gets the caller's array, not the copy.
			if (ShareLensApplication.instance.isHttpPictureNeeded()) {
				ShareLensApplication.instance.notifyJpgImage(jpg);
			}

			// Read once per frame here and captured by every send task for this frame.
			final int rot = uiController.getCurrentRotation();

		
			System.arraycopy(jpg, 0, frameCopy, 0, jpg.length);
			frameData[0] = frameCopy;

			// The frame sends keep the channel seen now, even if ch is cleared later.
			final IChordChannel channel = ch;
			if (channel != null) {
				synchronized (joinedNodes) {
					for (final JoinedNode node : joinedNodes.values()) {
						if (node.subscribeMode == SubscribeMode.ON) {
							// Caps each node at two unfinished sends. Further frames for that node
							// are dropped rather than queued, so a slow node gets a lower frame
							// rate instead of a growing backlog.
							if (node.packetsInAir < 2) {
								Runnable run = new Runnable() {
									@Override
									public void run() {
										LO.i("LENSCHORD : sending frame to "
												+ node.name + " sz is "
												+ jpg.length);
										FrameInfo fi = new FrameInfo(w, h, rot,
												cnt.getAndIncrement());
										channel.sendData(node.name, "frame;"
												+ new Gson().toJson(fi), frameData);
										// The decrement takes the same lock as the check, so the
										// count stays consistent between the server thread and the
										// pool threads.
										synchronized (joinedNodes) { node.packetsInAir -= 1; }
									}
								};
								// Incremented before execute so the next check already counts this
								// send, even if its task has not started yet.
								node.packetsInAir += 1;
								executor.execute(run);
							}
						}
						if (node.thumbMode == SubscribeMode.ON) {
							if (node.packetsInAir < 2) {

								// Decoding at inSampleSize 4 shrinks each side by four, so 640x480
								// becomes 160x120, and the result is re-encoded at quality 50. All
								// of this runs on the server thread while the map lock is held.
								BitmapFactory.Options o = new BitmapFactory.Options();
								o.inSampleSize = 4;
								final Bitmap b = BitmapFactory.decodeByteArray(
										jpg, 0, jpg.length, o);
								ByteArrayOutputStream baous = new ByteArrayOutputStream();
								b.compress(Bitmap.CompressFormat.JPEG, 50,
										baous);
								final byte[] thumbBytes = baous.toByteArray();
								final byte[][] thumbData = new byte[][] { thumbBytes };
								final IChordChannel theCh = ch;
								if (theCh != null) {
									Runnable run = new Runnable() {
										@Override
										public void run() {
											LO.i("sending thumb to " + node.name
													+ " sz is "
													+ thumbBytes.length);
											// The header carries the thumbnail bitmap's size, not
											// the frame's w and h.
											ThumbInfo ti = new ThumbInfo(
													b.getWidth(), b.getHeight(),
													rot, cnt.getAndIncrement());
											theCh.sendData(node.name, "thumb;"
													+ new Gson().toJson(ti), thumbData);
											synchronized (joinedNodes) { node.packetsInAir -= 1; }
										}
									};
									node.packetsInAir += 1;
									executor.execute(run);
								}
							}
						}
					}
				}
			}
		}
	}

	private void sendState(String node, NodeState ns) {
		sendCommand(node, "state;" + new Gson().toJson(ns));
	}

	public void sendCurrentState(String node) {
		sendState(node, new NodeState(screenName, currentServerState));
	}

	public void setCamController(CameraController camController) {
		this.camController = camController;
	}
	
	public void setReceivedFrameCallback(ReceivedFrameCallback cb) {
		this.receivedFrameCallback = cb;
	}

	/**
	 * Does nothing if already serving. Otherwise it builds a new server thread and a new executor
	 * each time.
	 */
	public void startServer() {
		if (!isServer.get()) {
			isServer.set(true);
			serverThread = new Thread(serverLoop);
			serverThread.start();
			// With core 2, max 10 and a bounded queue, only two threads run until 100 tasks are
			// waiting. Extra threads start only once the queue is full and end after 10 idle
			// seconds.
			executor = new ThreadPoolExecutor(2, 10, 10, TimeUnit.SECONDS,
					queue);
		}
	}

	public void stopServer() {
		if (isServer.get()) {
			isServer.set(false);
			// Wakes the loop so that it ends now, not beside the next start's loop.
			serverThread.interrupt();
			// shutdown lets queued sends finish but rejects new ones.
			executor.shutdown();
		}
	}

	public void runOffUiThread(Runnable r) {
		computationExecutor.execute(r);
	}

	/**
	 * yuv must hold a w by h NV21 frame, and the whole frame is compressed. Only the last frame
	 * published before the server thread wakes gets sent.
	 */
	public void submitFrame(int w, int h, byte[] yuv) {
	
		// The NV21 preview is compressed to a JPEG at quality 50. The frame therefore carries
		// JPEG bytes, which sendFrame forwards as is.
		YuvImage yuvImg = new YuvImage(yuv, ImageFormat.NV21, w, h, null);
		ByteArrayOutputStream baous = new ByteArrayOutputStream();
		yuvImg.compressToJpeg(new Rect(0, 0, w, h), 50, baous);
		byte[] jpgBytes = baous.toByteArray();

		TransmitableFrame frame = new TransmitableFrame();
		frame.w = w;
		frame.h = h;
		frame.jpg = jpgBytes;
		// Replaces any frame the loop has not yet taken. The notify runs even when not serving,
		// when no thread is waiting on it.
		latestFrame = frame;
		synchronized (serverLoop) {
			serverLoop.notify();
		}
	}

	/**
	 * Replays nodes already known to be serving so the new UI lists them; nodes in any other state
	 * are left out.
	 */
	public void setUiController(UiController uiController) {
		this.uiController = uiController;
		for(JoinedNode n : joinedNodes.values()) {
			if (n.serverState == ServerState.ON) {
				uiController.nodeAdded(n.name, n.screenName, false);
			}
		}
	}

	/**
	 * Header for thumb messages; Gson serializes its fields, and cnt uses the same sequence as
	 * frames.
	 */
	public static class ThumbInfo {
		int w;
		int h;
		int rot;
		long cnt;

		public ThumbInfo(int w, int h, int rot, long cnt) {
			this.w = w;
			this.h = h;
			this.rot = rot;
			this.cnt = cnt;
		}

	}

	/**
	 * One JPEG preview and its size; in this file it is filled only by submitFrame, before it is
	 * published.
	 */
	public static class TransmitableFrame {
		int w;
		int h;
		byte[] jpg;
	}

	/**
	 * Per-peer bookkeeping: sendFrame reads the modes and packetsInAir under the joinedNodes lock,
	 * while thumbUsers has its own lock.
	 */
	public static class JoinedNode {
		private String name;
		private String screenName;

		private int packetsInAir = 0;
		private int thumbRequesterRefCount = 0;

		private SubscribeMode subscribeMode = SubscribeMode.OFF;
		private SubscribeMode thumbMode = SubscribeMode.OFF;
		private ServerState serverState = ServerState.OFF;

		/**
		 * A set, so adding the same user id twice counts once.
		 */
		private Set<String> thumbUsers = new HashSet<String>();

		public JoinedNode(String nodeName) {
			this.name = nodeName;
		}

		public int getPacketsInAir() {
			return packetsInAir;
		}

		public void setPacketsInAir(int packetsInAir) {
			this.packetsInAir = packetsInAir;
		}

		public String getName() {
			return name;
		}

		public String getScreenName() {
			return screenName;
		}

		public void setSubscribeMode(SubscribeMode newMode) {
			this.subscribeMode = newMode;
		}

		public void setThumbMode(SubscribeMode newMode) {
			this.thumbMode = newMode;
		}

		public void setServerState(ServerState newState) {
			this.serverState = newState;
		}

		public void setScreenName(String name) {
			this.screenName = name;
		}

		public SubscribeMode getSubscribeMode() {
			return subscribeMode;
		}

		public ServerState getServerState() {
			return serverState;
		}

		/**
		 * Returns whether the set was empty before the add, which tells the caller to start
		 * thumbnails.
		 */
		public boolean addThumbUser(String id) {
			synchronized (thumbUsers) {
				boolean wasEmpty = thumbUsers.size() == 0;
				thumbUsers.add(id);
				return wasEmpty;
			}
		}

		/**
		 * Returns whether the set is empty afterwards, which tells the caller to stop thumbnails.
		 */
		public boolean removeThumbUser(String id) {
			synchronized (thumbUsers) {
				thumbUsers.remove(id);
				return thumbUsers.size() == 0;
			}
		}
	}

	/**
	 * Id of the node whose camera this device follows; the empty string selects this device's own
	 * camera in the request methods.
	 */
	private String currentServer = "";

	public String getCurrentServer() {
		return currentServer;
	}

	/**
	 * Returns the empty string both when there is no server and when the server is not in
	 * joinedNodes.
	 */
	public String getCurrentServerDispName() {
		if (currentServer.equals("")) {
			return "";
		}
		JoinedNode n = joinedNodes.get(currentServer);
		if (n != null) {
			return n.getScreenName();
		}
		return "";
	}

	public String getDispName(String nodeId) {
		if (nodeId.equals("")) {
			return "";
		}
		JoinedNode n = joinedNodes.get(nodeId);
		if (n != null) {
			return n.getScreenName();
		}
		return "";
	}

	/**
	 * The UI is told on every call, even for the same id. On a real change from A to B,
	 * subscribe_off goes to A, subscribe_full goes to B, and the remote view is shown, or hidden
	 * when the new id is empty.
	 */
	public void setCurrentServer(String newServerId) {
		uiController.notifyServerChanged(newServerId);
		if (!currentServer.equals(newServerId)) {
			if (!currentServer.equals("")) {
				requestSubscribe(currentServer, SubscribeMode.OFF);
			}
			if (!newServerId.equals("")) {
				requestSubscribe(newServerId, SubscribeMode.ON);
			}
			currentServer = newServerId;
			if (newServerId.equals("")) {
				uiController.hideRemoteImageView();
			} else {
				uiController.showRemoteImageView();
			}
		}
	}

	public void sendRequestState(String nodeName) {
		sendCommand(nodeName, "requeststate");
	}

	/**
	 * Moves the file to DCIM/ShareLens under fileName, adds it to the gallery, stores its path as
	 * lastphotopath and shows it. Any failure, such as an existing destination, is only logged.
	 */
	public void photoReceived(File srcFile, String fileName) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + "ShareLens");
		File destFile = new File(dir, fileName);
		try {
			FileUtils.moveFile(srcFile, destFile);
			LO.i("takePicture - Chord -- moved photo to " + destFile.getCanonicalPath());
			com.dravania.sharelens.util.Util.addImageGallery(destFile, application);
			com.dravania.sharelens.util.Util.setPrefsValue(application, "lastphotopath", destFile.getCanonicalPath());
			uiController.setLastPhoto(destFile.getCanonicalPath());
		} catch (Exception e) {
			LO.e("failed to add photo " + destFile.getPath(), e);
		}
	}

	/**
	 * Reconnects, by disconnect then startConnection, only when the type differs, and returns true
	 * whatever the start result.
	 */
	public boolean reconnect(int newConnectionType) {
		cm.getAvailableInterfaceTypes();

		if (currentConnectionType != newConnectionType) { // needs reconnect
			disconnect();
			startConnection(newConnectionType);
		}
		return true;
	}
	
	@Override
	public void onConnected(int interfaceType) {
		LO.i("LENSCHORD -- onConnected - interface " + interfaceType);
		// Recording the reported type makes startConnection skip a restart for it.
		currentConnectionType = interfaceType;
	}

	@Override
	public void onDisconnected(int interfaceType) {
		LO.i("LENSCHORD -- onDisconnected - interface " + interfaceType);
	}
	
	public void setServerName(String name) {
		screenName = name;
	}
	
	/**
	 * The average shot time is cast to int, dropping its fraction, and is sent in a shotnotify
	 * with the value 9.
	 */
	public void sendNineNote(String node) {
		ShotNotify nf = new ShotNotify((int)camController.getAvgShotTime(), 9);
		sendCommand(node, "shotnotify;" + new Gson().toJson(nf));
	}
	
}
