/*
 * Chord calls into this listener from its own threads; each handler updates ChordController's
 * shared state (the channel, the joinedNodes map, the current server) and then, when a
 * UiController is attached, asks it to refresh. A node must first be registered by onNodeJoined,
 * since onDataReceived drops data from any node missing from joinedNodes. Camera requests go to
 * the controller's CameraController, frames and thumbnails are decoded from the first payload
 * part, and received files go to photoReceived.
 */
package com.dravania.sharelens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;
import com.dravania.camera.LO;
import com.dravania.sharelens.net.gson.FocusParams;
import com.dravania.sharelens.net.gson.FrameInfo;
import com.dravania.sharelens.net.gson.NodeState;
import com.dravania.sharelens.net.gson.ShotNotify;
import com.dravania.sharelens.net.gson.ZoomParams;
import com.dravania.sharelens.ui.UiController;

import java.io.File;

/**
 * Chord events for ChordController: joins the app's channel once Chord has started, keeps the
 * joined nodes and handles what they send by the payload type's part before the first ';' (JSON
 * follows it). The UI may not be attached yet when events arrive.
 */
public class ChordListener implements IChordManagerListener, IChordChannelListener {

	/**
	 * Name of the one channel joined in onStarted; the node and data events below arrive through
	 * it.
	 */
	public static final String CHANNEL = "com.dravania.sharelens";

	private ChordController controller;
	private Gson gson = new Gson();

	public ChordListener(ChordController controller) {
		this.controller = controller;
	}

	@Override
	public void onStarted(String nodeName, int reason) {
		LO.i("LENSCHORD - started as " + nodeName);
		// The channel handle is stored in controller.ch from this callback, and this listener is
		// registered for the channel's node and data events.
		controller.ch = controller.cm.joinChannel(CHANNEL, this);
	}

	@Override
	public void onStopped(int reason) {
		// Stopping and losing the network end the session the same way.
		controller.disconnect();
	}

	@Override
	public void onNetworkDisconnected() {
		controller.disconnect();
	}

	@Override
	public void onNodeJoined(String fromNode, String fromChannel) {
		LO.i("LENSCHORD - node joined " + fromNode);
		// The write is made under the map's lock, the same lock onNodeLeft takes.
		synchronized (controller.joinedNodes) {
			// A repeated join under the same name replaces the entry with a fresh JoinedNode,
			// resetting its stored state and modes.
			controller.joinedNodes.put(fromNode, new ChordController.JoinedNode(fromNode));
		}
		// State goes both ways: this node's state is sent to the newcomer and the newcomer's is
		// requested, so each side learns the other's state without waiting.
		controller.sendCurrentState(fromNode);
		controller.sendRequestState(fromNode);
		UiController ui = controller.getUiController();
		if (ui != null) ui.onShareAndOnlineStateChange();
	}

	@Override
	public void onNodeLeft(String fromNode, String fromChannel) {
		LO.i("LENSCHORD - node left " + fromNode);
		synchronized (controller.joinedNodes) {
			controller.joinedNodes.remove(fromNode);
		}
		// The drawer row and any viewing of the node's lens are cleared after the map entry is
		// gone.
		leave(fromNode);
	}

	/**
	 * Takes the node's lens out of the drawer, and goes back to this phone's own lens if it was
	 * viewed.
	 */
	private void leave(String node) {
		// The match is on the node name, so the current server is reset only when it is the node
		// that left.
		if (node.equals(controller.getCurrentServer())) {
			controller.setCurrentServer("");
		}
		UiController ui = controller.getUiController();
		if (ui != null) ui.nodeRemoved(node);
	}

	@Override
	public void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload) {
		// Example: "state;{...}" splits into type "state" and the JSON after the first ';'. With
		// no ';', split is -1, so json becomes the whole payloadType; the plain command types
		// below never read it.
		int split = payloadType.indexOf(';');
		String type = split < 0 ? payloadType : payloadType.substring(0, split);
		String json = payloadType.substring(split + 1);
		ChordController.JoinedNode node = controller.joinedNodes.get(fromNode);
		UiController ui = controller.getUiController();
		// Data from a node not registered by onNodeJoined is logged and dropped, even a state
		// message.
		if (node == null) {
			LO.i("LENSCHORD - " + type + " from unknown node " + fromNode);
			return;
		}
		// Types are matched exactly; any other type falls through every branch and is ignored
		// without a log line.
		if (type.equals("state")) {
			NodeState state = gson.fromJson(json, NodeState.class);
			// Read before the update, so nodeAdded announces only a change from not sharing to
			// sharing; a repeated ON state just refreshes the row quietly.
			boolean wasOn = node.getServerState() == ServerState.ON;
			node.setScreenName(state.getScreenName());
			node.setServerState(state.getServerState());
			if (state.getServerState() == ServerState.ON) {
				if (ui != null) ui.nodeAdded(fromNode, state.getScreenName(), !wasOn);
			} else {
				// Any state other than ON removes the node's lens from the drawer, like a leave,
				// while the node stays in joinedNodes.
				leave(fromNode);
			}
		} else if (type.equals("requeststate")) {
			controller.sendCurrentState(fromNode);
		} else if (type.equals("subscribe_full")) {
			node.setSubscribeMode(SubscribeMode.ON);
		} else if (type.equals("subscribe_off")) {
			node.setSubscribeMode(SubscribeMode.OFF);
		} else if (type.equals("thumbs_full")) {
			node.setThumbMode(SubscribeMode.ON);
		} else if (type.equals("thumbs_off")) {
			node.setThumbMode(SubscribeMode.OFF);
		} else if (type.equals("takePicture")) {
			// The shot is scheduled for now; the JSON options carry the shot mode CameraController
			// branches on.
			controller.camController.schedulePicture(System.currentTimeMillis(), fromNode, gson.fromJson(json, SnapshotOptions.class));
		} else if (type.equals("focus")) {
			FocusParams fp = gson.fromJson(json, FocusParams.class);
			// The focus area arrives as corner coordinates x1, y1, x2, y2.
			controller.camController.scheduleFocus(new Rect(fp.x1, fp.y1, fp.x2, fp.y2), fromNode);
		} else if (type.equals("zoom")) {
			controller.camController.scheduleZoom(gson.fromJson(json, ZoomParams.class).v, fromNode);
		} else if (type.equals("frame")) {
			// Frames are decoded only from the node currently viewed and only when a frame
			// callback is set; other frames are dropped before decoding.
			if (fromNode.equals(controller.getCurrentServer()) && controller.receivedFrameCallback != null) {
				// payload[0] holds the JPEG bytes; the JSON carries the sender's rotation.
				controller.receivedFrameCallback.frameReceived(decode(payload[0]), gson.fromJson(json, FrameInfo.class).rot);
			}
		} else if (type.equals("thumb")) {
			// Thumbnails are accepted from any joined node, but dropped entirely when no UI is
			// attached.
			if (ui != null) ui.thumbReceived(fromNode, decode(payload[0]), gson.fromJson(json, ChordController.ThumbInfo.class).rot);
		} else if (type.equals("shotnotify")) {
			if (ui != null) ui.popupShotNotify(gson.fromJson(json, ShotNotify.class));
		}
	}

	private Bitmap decode(byte[] jpeg) {
		// Returns null when the bytes do not decode as an image.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Override
	public void onFileReceived(String fromNode, String fromChannel, String fileName, String fileType, String exchangeId, long fileSize, String tmpFilePath) {
		// Only files of this type are passed on; photoReceived gets the temporary file Chord saved
		// and the sender's file name.
		if (fileType.equals("FILE_NOTIFICATION_V2")) {
			controller.photoReceived(new File(tmpFilePath), fileName);
		}
	}
}
