/*
 * Sets up process-wide networking when the app starts. It tries Samsung Group Play, creates the
 * ChordController, starts it with the stored connection type, and can start sharing at once. It
 * then registers a WifiBroadcastReceiver for Wi-Fi Direct and connectivity intents. The receiver
 * and the Group Play callbacks call back into connectionStateChanged, which restarts the
 * controller's connection with the connection_type preference read again. The static instance
 * field and the static Group Play objects are shared across the process.
 */
package com.dravania.sharelens.platform;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.sharelens.ChordController;
import com.dravania.sharelens.ServerState;
import com.dravania.sharelens.net.GroupPlayState;
import com.dravania.sharelens.net.Httpd;
import com.dravania.sharelens.ui.Popup;
import com.dravania.sharelens.ui.SimplePopup;

public class ShareLensApplication extends Application implements SgpGroupPlay.SgpConnectionStatusListener {

    public static final String LAST_PHOTO_PATH = "lastphotopath";
    /**
     * Left null when the Group Play SDK is unsupported, which is how isGroupPlayAvailable reports
     * false.
     */
    private static Sgp sgp = null;
    private static SgpGroupPlay groupPlayApi = null;
    private WifiBroadcastReceiver receiver;
    private WifiManager wifiManager;
    /**
     * The SSID seen at startup or at the last didWifiIdChange call, used as the baseline for
     * detecting a network switch.
     */
    private String lastKnownWifiId = "";
    private Httpd httpd = null;

    private final IntentFilter intentFilter = new IntentFilter();
    private WifiP2pManager wifiP2pManager;
    private Channel wifiChannel;
    private ChordController chordController;

    Handler handler = null;

    // Runs a looper on the current thread and keeps it going after any error
    Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            // Looper.prepare must come before new Handler(), so the handler is bound to whichever
            // thread executes this runnable.
            Looper.prepare();
            handler = new Handler();
            while (true) {
                try {
                    while (true) {
                        // When a dispatched message throws, the catch logs it and the outer loop
                        // enters Looper.loop again on the same queue, so later messages are still
                        // processed.
                        Looper.loop();
                    }
                } catch (Throwable t) {
                    Log.e("LOOPER", "halted due to an error", t);
                    Crashlytics.logException(t);
                }
            }
        }
    };

    public ChordController getChordController() {
        return chordController;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If initialize throws SsdkUnsupportedException, groupPlayApi is never assigned and stays
        // null, so getGroupPlayState returns NONE and startGroupPlay does nothing.
        try {
            sgp = new Sgp();
            sgp.initialize(getApplicationContext());
            groupPlayApi = new SgpGroupPlay(this);
            groupPlayApi.start();
        } catch (SsdkUnsupportedException e) {
            sgp = null;
            LO.i("Group play failed : " + e.getMessage());
        }

        // instance is set before the controller is built, so code that reads
        // ShareLensApplication.instance from here on finds it.
        instance = this;
        chordController = new ChordController(this, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string; a value that is not numeric makes parseInt throw
        // NumberFormatException.
        int connectionType = Integer.parseInt(prefs.getString("connection_type", "0"));
        String displayName = prefs.getString("display_name", "");
        if (Util.isEmpty(displayName)) {
            // commit writes synchronously, so the getString call for shareonstartup below already
            // sees the default name built from manufacturer and model.
            prefs.edit().putString("display_name", Build.MANUFACTURER + " " + Build.MODEL).commit();
        }
        chordController.startConnection(connectionType);

        if (prefs.getBoolean("shareonstartup", false)) {
            chordController.setServerName(prefs.getString("display_name", ""));
            chordController.setServerState(ServerState.ON);
            chordController.startServer();
        }
        // The filter must be filled before registerReceiver runs below, or the receiver would not
        // get these actions.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        // Wi-Fi Direct callbacks for this channel run on the main looper.
        wifiChannel = wifiP2pManager.initialize(this, getMainLooper(), null);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        receiver = new WifiBroadcastReceiver(wifiP2pManager, wifiManager, wifiChannel, this);

        // The baseline SSID is captured before the receiver is registered, so the first
        // didWifiIdChange compares against the network present at startup.
        lastKnownWifiId = getCurrentWifiId();

        registerReceiver(receiver, intentFilter);

    }

    public boolean isHttpPictureNeeded() {
        return httpd != null;
    }

    public void notifyJpgImage(byte b[]) {
        // When httpd is null, the image bytes are dropped.
        if (httpd != null) httpd.setLastJpgImg(b);
    }

    private String getCurrentWifiId() {
        // Returns an empty string when there is no connection info, so callers get a non-null id
        // in that case.
        if (wifiManager.getConnectionInfo() == null) return "";
        return wifiManager.getConnectionInfo().getSSID();
    }

    /**
     * Compares the current SSID with the stored one and updates the stored value. For example,
     * stored "A" and current "A" gives false, while current "B" gives true and stores "B". A null
     * id returns true when the stored id is not null, and leaves the stored id as it was.
     */
    public boolean didWifiIdChange() {
        boolean result = false;
        String newId = getCurrentWifiId();
        if (newId == null) {
            if (lastKnownWifiId != null) result = true;
        } else {

            if (!newId.equals(lastKnownWifiId)) result = true;
            if (result) {
                LO.i("lenschord - WIFI id changed from " + lastKnownWifiId + " to " + newId);
            } else {
                LO.i("lenschord - WIFI id is still " + newId);

            }
            lastKnownWifiId = newId;
        }

        return result;
    }

    /**
     * Only valid after onCreate, since the receiver is created there.
     */
    public void setWifiDirectChangeListener(WifiDirectChangeListener l) {
        receiver.setWifiDirectChangeListener(l);
    }

    public void connectionStateChanged() {
        // The preference is read again on every call, so a connection type changed in settings
        // applies at the next restart of the connection.
        int connectionType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("connection_type", "0"));
        chordController.startConnection(connectionType);

    }

    public static ShareLensApplication instance;

    public NetworkInfo.State getCurrentWifiState() {
        return receiver.getWifiDirectState();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }


    @Override
    public void onConnected(SgpGroupPlay sdk) {
        groupPlayApi = sdk;

        // Only a device already in a session registers as a participant, restarts the connection
        // and shows a popup for five seconds.
        if (sdk.hasSession()) {
            sdk.setParticipantInfo(true);
            connectionStateChanged();
            Popup p = new SimplePopup("Connected with Group Play", null, "");
            chordController.getUiController().popup(p, 20, 5000);

        }
        LO.i("lenschord - Group Play connected - state is " + getGroupPlayState());

    }

    @Override
    public void onDisconnected() {
        LO.i("lenschord - Group Play disconnected - state is " + getGroupPlayState());

    }

    /**
     * Translates the SDK's numeric status into the app's enum. Any status code other than the two
     * mapped ones is reported as NONE.
     */
    public GroupPlayState getGroupPlayState() {
        if (groupPlayApi == null) {
            return GroupPlayState.NONE;
        } else {

            int sessionState = groupPlayApi.getGroupPlayStatus();
            // 3 = participant session, 2 = host session
            return sessionState == 3
                    ? GroupPlayState.CLIENT
                    : sessionState == 2
                    ? GroupPlayState.SERVER
                    : GroupPlayState.NONE;
        }

    }

    public String getLastKnownWifiId() {
        return lastKnownWifiId;
    }

    public boolean isGroupPlayAvailable() {
        return sgp != null;
    }

    public void startGroupPlay() {
        // Does nothing when the Group Play SDK could not be started.
        if (groupPlayApi != null) {
            groupPlayApi.runGroupPlay();
        }

    }

    public boolean isSamsung3MonthTrial() {
        // True only when the app runs under one specific package name.
        return getApplicationContext().getPackageName().equals("com.dravania.sharelens_3monthtrial");
    }
}
