package com.samsung.chord;

/** Stand-in for the Chord SDK's channel listener: in-process replacement used by this app's build and tests. */
public interface IChordChannelListener {
    void onNodeJoined(String fromNode, String fromChannel);
    void onNodeLeft(String fromNode, String fromChannel);
    void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);
    /**
     * SDK callbacks such as onFileWillReceive are absent here.
     */
    void onFileReceived(String fromNode, String fromChannel, String fileName, String fileType,
            String exchangeId, long fileSize, String tmpFilePath);
}
