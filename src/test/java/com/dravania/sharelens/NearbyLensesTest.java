/*
 * Exercises the app's side of lens sharing against a second Chord node that the test controls
 * directly. The setup starts the activity, marks the app as full version, then starts a peer
 * ChordManager and joins the app's channel. The peer's listener records every message type in got,
 * each message's first payload in data and each received file in files. send pushes a message from
 * the peer to the app's node and runs the looper. The tests read drawer rows, the remote view and
 * the recorded traffic, with the app both viewing the peer's lens and streaming its own. A
 * replaced uncaught-exception handler collects background crashes.
 */
package com.dravania.sharelens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.activities.SetupShareActivity;
import com.dravania.sharelens.adapter.DrawerItem;
import com.dravania.sharelens.net.gson.FrameInfo;
import com.dravania.sharelens.net.gson.NodeState;
import com.dravania.sharelens.platform.ShareLensApplication;
import com.dravania.sharelens.util.JoinedNodeIteratorCallback;
import com.dravania.sharelens.util.SharelensPrefs;
import com.google.gson.Gson;
import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Nearby lenses: the second phone is the test's own node on the app's Chord channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyLensesTest {
    private MainActivity activity;
    private ChordController chord;
    private ChordManager peer;
    private IChordChannel ch;
    private String app;
    /**
     * These are the message types the peer received, in order. data holds the first payload of the
     * message at the same index, or null for a message with none, and first relies on that
     * alignment.
     */
    private final List<String> got = new ArrayList<String>();
    private final List<byte[]> data = new ArrayList<byte[]>();
    /**
     * These are the temporary paths of the files the peer received.
     */
    private final List<File> files = new ArrayList<File>();
    /**
     * These are the exceptions from any thread, caught by the handler installed in
     * startAppAndPeer. The stop and disconnect tests expect this list to be empty.
     */
    private final List<Throwable> crashes = new ArrayList<Throwable>();
    /**
     * This is captured when the test instance is created, so stop can put back the handler that
     * was in place.
     */
    private Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startAppAndPeer() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        activity = Device.start();
        // Every test runs with UPGRADED_TO_FULL set to "Y".
        SharelensPrefs.setValueAsString(activity, SharelensPrefs.UPGRADED_TO_FULL, "Y");
        chord = ((ShareLensApplication) activity.getApplication()).getChordController();
        // The app's own node name is the target of every send.
        app = chord.cm.getName();
        // The peer is a separate ChordManager, obtained through a new ContextWrapper over the same
        // application, with its own temp directory for incoming files.
        peer = ChordManager.getInstance(new ContextWrapper(activity.getApplication()));
        peer.setTempDirectory(activity.getCacheDir() + "/peer");
        peer.start(0, new IChordManagerListener() {
            public void onStarted(String nodeName, int reason) {}
            public void onStopped(int reason) {}
            public void onNetworkDisconnected() {}
        });
        ch = peer.joinChannel(ChordListener.CHANNEL, new IChordChannelListener() {
            public void onNodeJoined(String fromNode, String fromChannel) {}
            public void onNodeLeft(String fromNode, String fromChannel) {}
            public void onDataReceived(String fromNode, String fromChannel, String type, byte[][] payload) {
                got.add(type);
                data.add(payload.length > 0 ? payload[0] : null);
            }
            public void onFileReceived(String fromNode, String fromChannel, String name, String type, String id, long size, String tmp) {
                files.add(new File(tmp));
            }
        });
        // Running the looper here lets the app react to the peer before any test body runs, which
        // is why requeststate is already in got.
        Device.idle(0);
    }

    @After
    public void stop() {
        // Stops both managers and the app's server, then restores the handler saved in before.
        peer.stop();
        chord.cm.stop();
        chord.stopServer();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private void send(String type, byte[]... payload) {
        // sendData must accept the message. The idle then delivers it on the main looper, so the
        // asserts that follow see its effect.
        assertTrue(ch.sendData(app, type, payload));
        Device.idle(0);
    }

    private void shareLens(String name) {
        // A state message is "state;" followed by NodeState JSON, and ON makes the peer a shared
        // lens.
        send("state;" + new Gson().toJson(new NodeState(name, ServerState.ON)));
    }

    /**
     * Builds one label per drawer row: "remote:<name>" for rows whose view has a remoteScreenName,
     * and the DrawerItem header otherwise. Row 5 is the nearby/shared summary and row 6 is the
     * first remote lens.
     */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        ListAdapter drawer = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < drawer.getCount(); i++) {
            TextView name = (TextView) drawer.getView(i, null, list).findViewById(R.id.remoteScreenName);
            rows.add(name != null ? "remote:" + name.getText() : ((DrawerItem) drawer.getItem(i)).getHeader());
        }
        return rows;
    }

    private void pickRemoteLens() {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Clicks row 6's image, so a shared lens must already be listed there.
        list.getAdapter().getView(6, null, list).findViewById(R.id.remoteImageView).performClick();
        Device.idle(0);
    }

    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private int count(String prefix) {
        int n = 0;
        for (String type : got) {
            if (type.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void sharedRemoteLensIsListedPickedAndShown() {
        assertTrue(got.contains("requeststate"));
        assertEquals("1 nearby, None shared", rows().get(5));
        shareLens("Tablet");
        assertEquals("1 nearby, 1 shared", rows().get(5));
        assertEquals("remote:Tablet", rows().get(6));
        ImageView imageView = (ImageView) activity.findViewById(R.id.imageView);
        FrameInfo info = new FrameInfo(40, 30, 0, 1);
        // A frame from a lens that is not being viewed leaves the image view empty.
        send("frame;" + new Gson().toJson(info), jpeg(40, 30));
        assertNull(imageView.getDrawable()); // not the lens being viewed

        // Picking the lens sends subscribe_full. The next 40×30 frame then shows 30 wide and 40
        // high.
        pickRemoteLens();
        assertTrue(got.contains("subscribe_full"));
        send("frame;" + new Gson().toJson(info), jpeg(40, 30));
        assertEquals(View.VISIBLE, imageView.getVisibility());
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth()); // turned upright
        assertEquals(40, shown.getHeight());

        // Turning the lens OFF drops it from the drawer, hides the view and sends subscribe_off.
        send("state;" + new Gson().toJson(new NodeState("Tablet", ServerState.OFF)));
        assertEquals("1 nearby, None shared", rows().get(5));
        assertFalse(rows().contains("remote:Tablet"));
        assertEquals(View.GONE, imageView.getVisibility());
        assertTrue(got.contains("subscribe_off"));
    }

    @Test
    public void shutterAsksRemoteLensAndStoresItsPhoto() throws Exception {
        shareLens("Tablet");
        pickRemoteLens();
        // The shoot mode is read from prefs at shutter time and travels in the takePicture JSON.
        // substring(12) strips "takePicture;", which is 12 characters long.
        SharelensPrefs.setValueAsString(activity, "shootmode", "nine");
        activity.findViewById(R.id.takePictureButton).performClick();
        Device.idle(0);
        assertEquals(1, count("takePicture;"));
        SnapshotOptions opts = new Gson().fromJson(got.get(got.size() - 1).substring(12), SnapshotOptions.class);
        assertEquals("nine", opts.shotmode);
        // The remote's shotnotify message with 9 shots raises the "9 shots coming" popup.
        send("shotnotify;{\"delay\":300,\"shots\":9}");
        TextView popup = (TextView) ((ViewGroup) activity.findViewById(R.id.popupLayout)).getChildAt(0).findViewById(R.id.textView1);
        assertEquals("9 shots coming", popup.getText().toString());

        File photo = new File(activity.getCacheDir(), "remote_1.jpg");
        FileUtils.writeByteArrayToFile(photo, jpeg(64, 48));
        // The photo arrives as a file of type FILE_NOTIFICATION_V2. The app puts it under
        // DCIM/ShareLens with the same name. The test then checks that the bytes match and that
        // the media scanner got the path.
        assertTrue(ch.sendFile(app, "FILE_NOTIFICATION_V2", photo.getPath(), 250000) != null);
        Device.idle(0);
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ShareLens/remote_1.jpg");
        assertArrayEquals(FileUtils.readFileToByteArray(photo), FileUtils.readFileToByteArray(stored));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(stored.getAbsolutePath()));
        assertEquals(1, new File(stored.getParent()).list().length); // the temp copy was moved
    }

    @Test
    public void tapAndPinchOnRemoteLensSendFocusAndZoom() {
        shareLens("Tablet");
        pickRemoteLens();
        View preview = activity.getPreviewControl();
        // A tap (down then up) on the preview while a remote lens is viewed sends exactly one
        // focus message.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        Device.idle(0);
        assertEquals(1, count("focus;"));

        long t = SystemClock.uptimeMillis();
        // The fingers start 200 px apart and then move to 260 and 300 as half goes from 100 to 130
        // to 150. The app answers with zoom;{"v":4}.
        activity.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 1, 100));
        activity.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        activity.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 2, 130));
        activity.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 2, 150));
        Device.idle(0);
        assertTrue(got.contains("zoom;{\"v\":4}"));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Two fingers on a line, each half from the middle of the screen. */
    private static MotionEvent pinch(long t, int action, int n, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // With the middle at (160,240), pointer 0 sits half to the left and pointer 1 half to
            // the right, so the spread is 2×half.
            coords[i].x = 160 + (i == 0 ? -half : half);
            coords[i].y = 240;
        }
        // All pointers share t as both down time and event time, and the same call builds the
        // down, pointer-down and move events.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void sharedLensStreamsFramesToSubscribedPeer() throws Exception {
        // Sharing through SetupShareActivity sends the peer a state message with the chosen name
        // and ON. substring(6) strips "state;".
        SetupShareActivity setup = Robolectric.buildActivity(SetupShareActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.nametext)).setText("Kitchen");
        ((Button) setup.findViewById(R.id.shareButton)).performClick();
        Device.idle(0);
        NodeState state = new Gson().fromJson(got.get(got.size() - 1).substring(6), NodeState.class);
        assertEquals("Kitchen", state.getScreenName());
        assertEquals(ServerState.ON, state.getServerState());

        // After subscribe_full, ten preview frames must give more than two frame messages, and the
        // last one decodes 320 wide.
        send("subscribe_full");
        Device.frames(activity, 10);
        assertTrue(count("frame;") > 2);
        assertEquals(320, decode(data.get(data.size() - 1)).getWidth());

        // thumbs_full makes the app send thumbnails, and the first one decodes 80 wide.
        send("thumbs_full");
        Device.frames(activity, 2);
        assertEquals(80, decode(first("thumb;")).getWidth());

        // A fast takePicture sends exactly one file, which decodes 240 high.
        send("takePicture;{\"shotmode\":\"fast\"}");
        Device.frames(activity, 4);
        assertEquals(1, files.size());
        assertEquals(240, decode(FileUtils.readFileToByteArray(files.get(0))).getHeight());
    }

    /**
     * Returns the payload of the first message whose type has the prefix, or null if there is
     * none. This relies on got and data sharing indexes.
     */
    private byte[] first(String prefix) {
        for (int i = 0; i < got.size(); i++) {
            if (got.get(i).startsWith(prefix)) return data.get(i);
        }
        return null;
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void stoppingShareEndsStreamCleanly() throws Exception {
        // The server is started and set ON directly, without the setup screen.
        chord.startServer();
        chord.setServerState(ServerState.ON);
        send("subscribe_full");
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // After row 0's button is clicked, the last state sent must be OFF.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageTextBtn).performClick(); // Stop sharing
        Device.idle(0);
        assertEquals(ServerState.OFF, new Gson().fromJson(got.get(got.size() - 1).substring(6), NodeState.class).getServerState());
        // The frame is 320×240×3/2 = 115200 bytes. Submitted after the stop, it must send no frame
        // message, and the 100 ms sleep gives any background send time to happen first.
        chord.submitFrame(320, 240, new byte[320 * 240 * 3 / 2]); // the preview worker saw isServer() just before
        Thread.sleep(100);
        Device.idle(0);
        assertEquals(0, count("frame;"));
        assertEquals(0, crashes.size());
    }

    @Test
    public void disconnectWhileSendingCrashesNothing() throws Exception {
        chord.startServer();
        chord.setServerState(ServerState.ON);
        send("subscribe_full");
        // hold keeps both executor tasks blocked until countDown releases them.
        final CountDownLatch hold = new CountDownLatch(1);
        Runnable busy = new Runnable() {
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            }
        };
        chord.executor.execute(busy);
        chord.executor.execute(busy); // both senders busy, so the next frame's send waits queued
        chord.submitFrame(320, 240, new byte[320 * 240 * 3 / 2]);
        // Polls for up to 100 × 10 ms until the frame's send reaches the queue.
        for (int i = 0; i < 100 && chord.queue.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, chord.queue.size());

        // Adds a second joined node so that forEachJoinedNode visits more than one.
        new ChordListener(chord).onNodeJoined("node-x", ChordListener.CHANNEL); // a second node
        final Thread disconnect = new Thread(new Runnable() {
            public void run() {
                chord.disconnect();
            }
        });
        chord.forEachJoinedNode(new JoinedNodeIteratorCallback() { // the network drops while the nodes are gone over
            public void node(ChordController.JoinedNode node) {
                // The first visit starts the disconnect and waits up to 200 ms, so it runs while
                // the iteration is still going. Later visits find the thread no longer NEW and do
                // nothing.
                if (disconnect.getState() == Thread.State.NEW) {
                    disconnect.start();
                    try {
                        disconnect.join(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // Only after the disconnect ends are the tasks released and the server stopped. The
        // executor must then terminate within 2 s, with no crash recorded.
        disconnect.join();
        hold.countDown();
        chord.stopServer();
        assertTrue(chord.executor.awaitTermination(2, TimeUnit.SECONDS));
        assertEquals(0, crashes.size());
    }

    @Test
    public void drawerAsksNearbyLensForThumbs() {
        shareLens("Tablet");
        // The first options-menu call and draw make the app ask the lens for thumbs_full exactly
        // once.
        activity.onCreateOptionsMenu(null);
        Device.draw(activity);
        assertEquals(1, count("thumbs_full"));
        send("thumb;" + new Gson().toJson(new ChordController.ThumbInfo(40, 30, 0, 1)), jpeg(40, 30));
        ImageView thumb = (ImageView) activity.drawerLayout.findViewWithTag("node_" + peer.getName());
        // The reply lands in the drawer image tagged "node_" plus the peer's name, and the 40×30
        // thumb shows 40 high. The second call and draw then send thumbs_off once.
        assertEquals(40, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        activity.onCreateOptionsMenu(null);
        Device.draw(activity);
        assertEquals(1, count("thumbs_off"));
    }

    @Test
    public void stoppedChordTakesNearbyLensesOut() {
        shareLens("Tablet");
        // Stopping the app's own manager empties the nearby summary and removes the lens row.
        chord.cm.stop();
        Device.idle(0);
        assertEquals("None nearby, None shared", rows().get(5));
        assertFalse(rows().contains("remote:Tablet"));
    }

    @Test
    public void leavingNodeGoesFromDrawer() {
        shareLens("Tablet");
        pickRemoteLens();
        // When the peer stops while being viewed, the drawer clears, the current server resets to
        // "" and the remote view is hidden.
        peer.stop();
        Device.idle(0);
        assertEquals("None nearby, None shared", rows().get(5));
        assertFalse(rows().contains("remote:Tablet"));
        assertEquals("", chord.getCurrentServer());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
    }
}
