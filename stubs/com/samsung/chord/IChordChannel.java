package com.samsung.chord;

/** Stand-in for the Chord SDK's channel: in-process replacement used by this app's build and tests. */
public interface IChordChannel {
    /**
     * Unlike the SDK channel, this stub declares no sendDataToAll.
     */
    boolean sendData(String toNode, String payloadType, byte[][] payload);
    String sendFile(String toNode, String fileType, String filePath, int timeoutMsec);
}
