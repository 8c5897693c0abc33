/*
 * Tracks Wi-Fi Direct and connectivity broadcasts for ShareLensApplication, which creates and
 * registers it. Connection-change intents update the cached P2P state. On a move into or out of
 * CONNECTED, they also notify the optional WifiDirectChangeListener and ask the application to
 * restart its connection. Peer-change intents request the peer list, which peerListListener copies
 * into peers for connect to use. Every connectivity intent except the first also triggers the
 * application's connection restart.
 */
package com.dravania.sharelens.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;

import com.dravania.camera.LO;

import java.util.ArrayList;
import java.util.List;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Starts as UNKNOWN, so the first CONNECTED report counts as a change.
     */
    private NetworkInfo.State wifip2pState = NetworkInfo.State.UNKNOWN;
    private WifiP2pManager wifiP2PManager;
    private ShareLensApplication app;
    private WifiDirectChangeListener wifiDirectChangeListener;

    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private Channel wifiChannel;
    /**
     * Each callback replaces the whole peer list, so peers always holds the latest snapshot only.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            peers.clear();
            peers.addAll(peerList.getDeviceList());
            LO.i("LENSCHORD : SHARELENS_WIFI - Peers incoming");
            if (peers.size() == 0) {
                LO.i("LENSCHORD : SHARELENS_WIFI - No Peers found");
            } else {
                for (WifiP2pDevice peer : peers) {
                    LO.i("LENSCHORD : SHARELENS_WIFI - Peer - " + peer.toString());
                }
            }

        }
    };
    private WifiManager wifiManager;


    public WifiBroadcastReceiver(WifiP2pManager wifip2pManager,
                                 WifiManager wifiManager, Channel wifiChannel, ShareLensApplication shareLensApplication) {
        app = shareLensApplication;
        wifiP2PManager = wifip2pManager;
        this.wifiChannel = wifiChannel;
        this.wifiManager = wifiManager;

    }

    public void setWifiDirectChangeListener(WifiDirectChangeListener l) {
        this.wifiDirectChangeListener = l;
    }

    public PeerListListener getPeerListener() {
        return peerListListener;
    }

    /**
     * Connects to the first peer found, using push-button WPS. When no peers are known, it does
     * nothing; the success or failure of the attempt is only logged.
     */
    public void connect() {

        if (!peers.isEmpty()) {
            WifiP2pDevice device = peers.get(0);
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;
            config.wps.setup = WpsInfo.PBC;
            LO.i("LENSCHORD : SHARELENS_WIFI - CONNECTING TO " + device + "-" + config.deviceAddress);
            wifiP2PManager.connect(wifiChannel, config,
                    new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            LO.i("LENSCHORD : SHARELENS_WIFI - CONNECTED");

                        }

                        @Override
                        public void onFailure(int reason) {
                            LO.i("LENSCHORD : SHARELENS_WIFI - CONNECT FAIL reason " + reason);


                        }
                    }

            );
        }
    }

    /**
     * Makes the first connectivity intent skip connectionStateChanged, because onCreate has
     * already started the connection with startConnection.
     */
    boolean first = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LO.i("LENSCHORD - SHARELENS_WIFI - ACTION = " + action);

        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            LO.i("SHARELENS_WIFI - WIFI_P2P_CONNECTION_CHANGED_ACTION");
            WifiP2pInfo inf = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            NetworkInfo ninf = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A notification fires only when the state changes and one side is CONNECTED. For
            // example, UNKNOWN to CONNECTED and CONNECTED to DISCONNECTED both notify, while
            // DISCONNECTED to CONNECTING does not.
            boolean oneStateIsConnect = wifip2pState == NetworkInfo.State.CONNECTED
                    || ninf.getState() == NetworkInfo.State.CONNECTED;
            if (wifip2pState != ninf.getState() && oneStateIsConnect) {
                if (wifiDirectChangeListener != null) wifiDirectChangeListener.onChangeState(ninf.getState());

                app.connectionStateChanged();

            }
            // The cached state is updated for every connection intent, including ones that caused
            // no notification.
            wifip2pState = ninf.getState();
            LO.i("LENSCHORD : SHARELENS_WIFI - " + inf);
            LO.i("LENSCHORD : SHARELENS_WIFI - " + ninf);

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The result arrives later, through peerListListener.
            wifiP2PManager.requestPeers(wifiChannel, peerListListener);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            LO.i("LENSCHORD - SHARELENS_WIFI - WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            LO.i("LENSCHORD : SHARELENS_WIFI - WIFI is " + (wifiEnabled ? "ON" : "OFF"));
            if (!first) {
                app.connectionStateChanged();

            }
            first = false;
        }

    }

    public NetworkInfo.State getWifiDirectState() {
        return wifip2pState;
    }


}
