package com.samsung.android.sdk.groupplay;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Group Play SDK's session API: in-process replacement used by this app's build and tests.
 * Connection reports are posted on the main looper, as a bound service reports them. Status 2 = host session.
 */
public class SgpGroupPlay {
    public interface SgpConnectionStatusListener {
        void onConnected(SgpGroupPlay sdk);
        void onDisconnected();
    }

    private final SgpConnectionStatusListener listener;
    private int status = 0;
    private boolean participant;

    public SgpGroupPlay(SgpConnectionStatusListener l) {
        listener = l;
    }

    public void start() {
        postConnected();
    }

    public boolean hasSession() {
        return status != 0;
    }

    public void setParticipantInfo(boolean participant) {
        this.participant = participant;
    }

    public int getGroupPlayStatus() {
        return status;
    }

    public void runGroupPlay() {
        status = 2;
        postConnected();
    }

    private void postConnected() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConnected(SgpGroupPlay.this);
            }
        });
    }
}
