/*
 * Requests arrive from ChordListener and the UI as node names. High-mode requests go through
 * camApi and are matched to pictures in request order, while fast and nine requests only mark a
 * shot as waiting, so the camera's preview thread picks them up. The lists are guarded by their
 * own lock (highNodes) or by this object, and shotWaiting lets the per-frame path skip locking
 * when nothing is pending. savePicture writes each JPEG to a temp file before handing it to
 * chordController.
 */
package com.dravania.sharelens.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.dravania.camera.LO;
import com.dravania.sharelens.CamApi;
import com.dravania.sharelens.ChordController;
import com.dravania.sharelens.SnapshotOptions;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Takes the shots this phone's camera is asked for, by this phone (node "") or by another one.
 * High mode goes through the camera's picture callback; fast and nine take the next preview
 * frames. Each picture goes to ChordController.pictureReady as a JPEG file.
 */
public class CameraController {

	private CamApi camApi;
	private ChordController chordController;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Nodes waiting for a high-mode picture, in the order they asked.
	 */
	private LinkedList<String> highNodes = new LinkedList<String>();
	/**
	 * Nodes waiting for one preview-frame shot; emptied by the next frame that finds shotWaiting
	 * set.
	 */
	private List<String> fastNodes = new ArrayList<String>();
	/**
	 * Shots still to take per node in nine mode.
	 */
	private Map<String, Integer> nineNodes = new HashMap<String, Integer>();
	/**
	 * Read without a lock on every preview frame and written under this object's lock; true while
	 * any fast or nine shot is pending.
	 */
	private volatile boolean shotWaiting = false;
	/**
	 * Lets onPreviewFrame turn the torch off once the last pending shot is taken.
	 */
	private boolean torchLit = false;

	/**
	 * Time of the previous shot frame within a run, or 0 between runs, so the gap between runs is
	 * not counted.
	 */
	private long lastShotFrame = 0;
	private long shotIntervals = 0;
	private int shotIntervalCount = 0;

	public CameraController(CamApi camApi, ChordController chordController) {
		this.camApi = camApi;
		this.chordController = chordController;
		camApi.setPictureTakenCallback(new Camera.PictureCallback() {
			public void onPictureTaken(byte[] jpeg, Camera camera) {
				String node;
				synchronized (highNodes) {
					// Pictures are paired with the oldest waiting node; a picture with none queued
					// is saved under the empty node name.
					node = highNodes.isEmpty() ? "" : highNodes.removeFirst();
				}
				savePicture(node, jpeg);
			}
		});
	}

	public void schedulePicture(long when, final String node, final SnapshotOptions opts) {
		handler.postDelayed(new Runnable() {
			public void run() {
				// Only high mode queues the node for the picture callback, and it is queued before
				// requestPicture so the callback finds it.
				if ("high".equals(opts.shotmode)) {
					synchronized (highNodes) {
						highNodes.add(node);
					}
				}
				camApi.requestPicture(opts, node);
			}
		}, Math.max(0, when - System.currentTimeMillis()));
	}

	public synchronized void addNodeToFastList(String node) {
		fastNodes.add(node);
		shotWaiting = true;
	}

	public void addNodeToNineList(String node) {
		// Only remote nodes get the note; a local request sends nothing.
		if (!node.equals("")) {
			chordController.sendNineNote(node);
		}
		synchronized (this) {
			// A repeated request restarts the count at 9 rather than adding to it.
			nineNodes.put(node, 9);
			shotWaiting = true;
		}
	}

	/**
	 * Mean ms between the frames taken for shots in a row; 0 before any.
	 */
	public long getAvgShotTime() {
		// Integer division rounds down. Example: nine frames 100 ms apart give 8 intervals
		// totalling 800, so 100.
		return shotIntervalCount == 0 ? 0 : shotIntervals / shotIntervalCount;
	}

	/**
	 * Runs for every preview frame on the camera's thread, so it returns at once when no shot
	 * waits.
	 */
	public void onPreviewFrame(byte[] bytes, int w, int h) {
		if (!shotWaiting) {
			return;
		}
		// Pending nodes are copied under the lock, so the JPEG work runs without holding it.
		List<String> nodes = new ArrayList<String>();
		synchronized (this) {
			nodes.addAll(fastNodes);
			fastNodes.clear();
			for (Iterator<Map.Entry<String, Integer>> it = nineNodes.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Integer> shotsLeft = it.next();
				nodes.add(shotsLeft.getKey());
				// Each nine node gets one shot per frame: a count of 9 is taken over 9 frames, and
				// the entry is removed on the last.
				if (shotsLeft.getValue() == 1) {
					it.remove();
				} else {
					shotsLeft.setValue(shotsLeft.getValue() - 1);
				}
			}
			// Fast nodes need only this frame; the flag stays set while nine shots remain.
			shotWaiting = !nineNodes.isEmpty();
		}
		long now = System.currentTimeMillis();
		// The first shot of a run adds no interval; only frames that follow a shot frame in the
		// same run count.
		if (lastShotFrame != 0) {
			shotIntervals += now - lastShotFrame;
			shotIntervalCount++;
		}
		lastShotFrame = shotWaiting ? now : 0;

		YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, w, h, null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The whole frame is compressed once at JPEG quality 90, whatever the number of nodes
		// taking it.
		yuv.compressToJpeg(new Rect(0, 0, w, h), 90, jpeg);
		for (String node : nodes) {
			// toByteArray gives each node its own copy of the bytes.
			savePicture(node, jpeg.toByteArray());
		}
		// A torch lit for the run goes off after its last shot.
		if (!shotWaiting && torchLit) {
			setFlashTorch(false);
		}
	}

	private void savePicture(String node, byte[] jpeg) {
		try {
			// Created in the default temp directory; on failure the picture is lost and only
			// logged, and pictureReady is not called.
			File file = File.createTempFile("shot_", ".jpg");
			FileUtils.writeByteArrayToFile(file, jpeg);
			chordController.pictureReady(node, file);
		} catch (IOException e) {
			LO.e("could not save picture for " + node, e);
		}
	}

	public void scheduleFocus(Rect focusArea, String node) {
		camApi.requestFocus(focusArea);
	}

	public void scheduleZoom(int zoom, String node) {
		camApi.requestZoom(zoom);
	}

	public void setFlashTorch(boolean on) {
		// Recorded so onPreviewFrame knows to turn the torch off after a run.
		torchLit = on;
		camApi.setFlashTorch(on);
	}
}
