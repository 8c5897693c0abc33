package com.dravania.sharelens;

/**
 * Represents the state of the server running on this device
 */
public enum ServerState {
    // ON - server is running and accepting clients
    // OFF - server is not running and cannot accept clients
    // UNKNOWN - the server status is not known to the client
    ON, OFF, UNKNOWN
}
