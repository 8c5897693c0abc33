package com.samsung.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

/**
 * Stand-in for the Chord SDK's ChordManager: in-process replacement used by this app's build and tests.
 * Managers started on the same interface type form one network; channels deliver data and copy files
 * between them, and each manager's events are posted on its event looper.
 */
public class ChordManager {
    public static final int INTERFACE_TYPE_WIFI = 0, INTERFACE_TYPE_WIFIP2P = 1, INTERFACE_TYPE_WIFIAP = 2;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_STATE = 3;

    public interface INetworkListener {
        void onConnected(int interfaceType);
        void onDisconnected(int interfaceType);
    }

    private static final Object LOCK = new Object();
    private static final Map<Context, ChordManager> MANAGERS = new IdentityHashMap<Context, ChordManager>();
    /** Channel members by node name, keyed by interface type + ":" + channel name. */
    private static final Map<String, Map<String, Channel>> CHANNELS = new HashMap<String, Map<String, Channel>>();
    private static int nodeCount = 0;
    private static int exchangeCount = 0;

    private volatile String tempDirectory;
    private volatile INetworkListener networkListener;
    private volatile Looper looper;
    private long nodeKeepAliveTimeout;
    private String name; // guarded by LOCK, as are interfaceType, listener and joined
    private int interfaceType;
    private IChordManagerListener listener;
    private final Map<String, Channel> joined = new HashMap<String, Channel>();

    public static ChordManager getInstance(Context context) {
        synchronized (LOCK) {
            ChordManager m = MANAGERS.get(context);
            if (m == null) {
                m = new ChordManager();
                MANAGERS.put(context, m);
            }
            return m;
        }
    }

    public void setTempDirectory(String dir) { tempDirectory = dir; }

    public void setNetworkListener(INetworkListener listener) { networkListener = listener; }

    /**
     * Stored but never read, so a node here leaves only by stopping or leaving, never by going
     * silent, unlike Chord, which reports a silent node as left after this time.
     */
    public void setNodeKeepAliveTimeout(long ms) { nodeKeepAliveTimeout = ms; }

    public void setHandleEventLooper(Looper looper) { this.looper = looper; }

    /**
     * Always lists all three types, whatever the device is connected to, unlike Chord, which lists
     * only the interfaces that are up.
     */
    public List<Integer> getAvailableInterfaceTypes() {
        return new ArrayList<Integer>(Arrays.asList(INTERFACE_TYPE_WIFI, INTERFACE_TYPE_WIFIP2P, INTERFACE_TYPE_WIFIAP));
    }

    public String getName() {
        synchronized (LOCK) {
            return name;
        }
    }

    public int start(final int type, final IChordManagerListener l) {
        final String node;
        synchronized (LOCK) {
            if (name != null) {
                return ERROR_INVALID_STATE;
            }
            node = name = "node-" + (++nodeCount);
            interfaceType = type;
            listener = l;
        }
        post(new Runnable() {
            public void run() {
                l.onStarted(node, ERROR_NONE);
                INetworkListener nl = networkListener;
                if (nl != null) {
                    nl.onConnected(type);
                }
            }
        });
        return ERROR_NONE;
    }

    public void stop() {
        final IChordManagerListener l;
        final int type;
        synchronized (LOCK) {
            if (name == null) {
                return;
            }
            for (String channelName : new ArrayList<String>(joined.keySet())) {
                leaveChannel(channelName);
            }
            name = null;
            l = listener;
            listener = null;
            type = interfaceType;
        }
        post(new Runnable() {
            public void run() {
                l.onStopped(ERROR_NONE);
                INetworkListener nl = networkListener;
                if (nl != null) {
                    nl.onDisconnected(type);
                }
            }
        });
    }

    /** Joining a channel this node is already on returns the existing membership. */
    public IChordChannel joinChannel(String channelName, IChordChannelListener l) {
        synchronized (LOCK) {
            if (name == null) {
                return null;
            }
            Channel c = joined.get(channelName);
            if (c == null) {
                c = new Channel(this, name, channelName, interfaceType + ":" + channelName, l);
                Map<String, Channel> members = CHANNELS.get(c.key);
                if (members == null) {
                    members = new LinkedHashMap<String, Channel>();
                    CHANNELS.put(c.key, members);
                }
                for (Channel other : members.values()) {
                    other.nodeEvent(name, true);
                    c.nodeEvent(other.node, true);
                }
                members.put(name, c);
                joined.put(channelName, c);
            }
            return c;
        }
    }

    public void leaveChannel(String channelName) {
        synchronized (LOCK) {
            Channel c = joined.remove(channelName);
            if (c != null) {
                Map<String, Channel> members = CHANNELS.get(c.key);
                members.remove(c.node);
                for (Channel other : members.values()) {
                    other.nodeEvent(c.node, false);
                }
                if (members.isEmpty()) {
                    CHANNELS.remove(c.key);
                }
            }
        }
    }

    private void post(Runnable r) {
        Looper l = looper;
        new Handler(l != null ? l : Looper.getMainLooper()).post(r);
    }

    /** One node's membership of one channel. */
    private static class Channel implements IChordChannel {
        final ChordManager owner;
        final String node, name, key;
        final IChordChannelListener listener;

        Channel(ChordManager owner, String node, String name, String key, IChordChannelListener listener) {
            this.owner = owner;
            this.node = node;
            this.name = name;
            this.key = key;
            this.listener = listener;
        }

        void nodeEvent(final String other, final boolean joinedChannel) {
            owner.post(new Runnable() {
                public void run() {
                    if (joinedChannel) {
                        listener.onNodeJoined(other, name);
                    } else {
                        listener.onNodeLeft(other, name);
                    }
                }
            });
        }

        /** The target's membership, or null when it or this node is not on the channel. */
        private Channel target(String toNode) {
            synchronized (LOCK) {
                Map<String, Channel> members = CHANNELS.get(key);
                return members == null || members.get(node) != this ? null : members.get(toNode);
            }
        }

        public boolean sendData(String toNode, final String payloadType, byte[][] payload) {
            final Channel t = target(toNode);
            if (t == null) {
                return false;
            }
            final byte[][] copy = new byte[payload.length][];
            for (int i = 0; i < payload.length; i++) {
                copy[i] = payload[i].clone();
            }
            t.owner.post(new Runnable() {
                public void run() {
                    t.listener.onDataReceived(node, name, payloadType, copy);
                }
            });
            return true;
        }

        /**
         * The file is copied at once and the receiver gets onFileReceived directly. There is no
         * accept step, the timeout is ignored and the sender hears nothing more, unlike Chord,
         * which asks the receiver to accept and reports progress to both sides.
         */
        public String sendFile(String toNode, final String fileType, String filePath, int timeoutMsec) {
            final Channel t = target(toNode);
            if (t == null) {
                return null;
            }
            final String id;
            synchronized (LOCK) {
                id = "exchange-" + (++exchangeCount);
            }
            final File src = new File(filePath);
            String dirName = t.owner.tempDirectory;
            File dir = new File(dirName != null ? dirName : System.getProperty("java.io.tmpdir"));
            dir.mkdirs();
            final File dst = new File(dir, src.getName() + "." + id + ".tmp");
            try {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e("ChordManager", "sendFile " + filePath + " failed", e);
                return null;
            }
            t.owner.post(new Runnable() {
                public void run() {
                    t.listener.onFileReceived(node, name, src.getName(), fileType, id, dst.length(), dst.getAbsolutePath());
                }
            });
            return id;
        }
    }
}
