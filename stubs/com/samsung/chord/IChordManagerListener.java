package com.samsung.chord;

/** Stand-in for the Chord SDK's manager listener: in-process replacement used by this app's build and tests. */
public interface IChordManagerListener {
    void onStarted(String nodeName, int reason);
    void onStopped(int reason);
    void onNetworkDisconnected();
}
